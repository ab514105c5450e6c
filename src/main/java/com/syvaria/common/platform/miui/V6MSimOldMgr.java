/*
 * Implements IMSimMgr for MIUI builds that provide miui.telephony.MultiSimManager, reaching each
 * system API through reflection. The constructor fetches the manager singleton once into
 * mMSimMgrInstance, which later calls pass to invoke or getField together with the class name.
 * Per-slot queries ask the manager for a per-slot MIUI TelephonyManager and then call hasIccCard,
 * isRadioOn or getSimState on it. Multi-SIM support and the slot key name are cached after their
 * first successful read, and failures fall back to fixed defaults rather than throwing.
 */
package com.syvaria.common.platform.miui;

import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class V6MSimOldMgr implements IMSimMgr {
    private static final String MIUI_TELEPHONY_MANAGER_CLASSNAME = "miui.telephony.TelephonyManager";
    private static final String MIUI_MULTISIMMANAGER_CLASSNAME = "miui.telephony.MultiSimManager";
    private static final String MIUI_SUPPORT_MULTI_SIM = "isMultiSimSupported";
    private static final String MIUI_GET_AVAILABLE_SIM_COUNT = "getAvailableSimCount";
    private static final String MIUI_SLOT_ID_FIELDNAME = "SLOT_ID";

    /**
     * Number of slots scanned when a default slot must be chosen: indexes 0 and 1 only.
     */
    private static final int MAX_SIM_COUNT = 2;

    private Object mMSimMgrInstance = null;
    /**
     * Tri-state cache: null means not read yet or the last read failed, so isMSim retries until it
     * gets a value.
     */
    private Boolean mIsMSim = null;
    /**
     * Cached name of the SLOT_ID key; it stays null and is read again on the next call if the read
     * fails.
     */
    private String mSlotId = null;

    public V6MSimOldMgr() {
        this.mMSimMgrInstance = getMultiSimManagerInstance();
    }

    /**
     * Used as the platform probe; it performs a fresh getInstance lookup each time instead of
     * reusing a constructed manager.
     */
    public static boolean isValid() {
        return getMultiSimManagerInstance() != null;
    }

    @Override
    public boolean isMSim() {
        if (mIsMSim == null) {
            try {
                mIsMSim = (Boolean) invoke(mMSimMgrInstance, MIUI_MULTISIMMANAGER_CLASSNAME, MIUI_SUPPORT_MULTI_SIM, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A null cache, meaning the lookup failed, counts as single-SIM.
        return (mIsMSim != null && true == mIsMSim);
    }

    @Override
    public Uri getIccUri(Context context, int phoneId) {
        int pid = phoneId;
        // -1 asks for a default: on a multi-SIM device, the first slot with a card; on single-SIM,
        // slot 0. If the device is multi-SIM and neither slot 0 nor slot 1 has a card, pid stays
        // -1.
        if (pid == -1) {
            if (this.isMSim()) {
                for (int i = 0; i < MAX_SIM_COUNT; i++) {
                    if (this.isSimInsert(context, i)) {
                        pid = i;
                        break;
                    }
                }
            } else {
                pid = 0;
            }
        }

        // Example: slot 0 empty, slot 1 inserted, phoneId -1 gives pid 1, so the ADN content URI
        // carries the slot key set to 1.
        return Uri.parse("content://icc/adn").buildUpon().appendQueryParameter(this.getSimIDKey(), String.valueOf(pid)).build();
    }

    @Override
    public String getSimIDKey() {
        if (mSlotId == null) {
            try {
                // The cached manager is passed as the receiver; for a static field, reflection
                // ignores the receiver.
                mSlotId = (String) getField(mMSimMgrInstance, MIUI_MULTISIMMANAGER_CLASSNAME, MIUI_SLOT_ID_FIELDNAME);
            } catch (Exception e) {
                //ignore
            }
        }

        return mSlotId;
    }

    @Override
    public String getSmsSimIdFieldName() {
        return "sim_id";
    }

    @Override
    public String getCallSimIdFieldName() {
        return "simid";
    }

    @Override
    public int getInsertedSimCount(Context context) {
        int result = 0;
        try {
            // A null from invoke means the call failed, and the count then stays 0.
            Integer returnValue = (Integer) invoke(mMSimMgrInstance, MIUI_MULTISIMMANAGER_CLASSNAME, MIUI_GET_AVAILABLE_SIM_COUNT, null, null);
            if (returnValue != null) {
                result = returnValue;
            }
        } catch (Exception e) {
            //ignore
        }

        return result;
    }

    @Override
    public int getSimIdByPhoneId(Context context, int phoneId) {
        int result = phoneId;
        try {
            Class<?> c = Class.forName("miui.telephony.SimInfoManager");
            // phoneId is boxed as an Integer and reflection widens it to the long parameter. The
            // returned value is converted through its string form, and any failure leaves phoneId
            // as the answer. getMethod also finds public inherited methods, unlike
            // getPhoneIdBySimId, which uses getDeclaredMethod.
            Method method = c.getMethod("getSimIdBySlotId", Context.class, long.class);
            result = Integer.valueOf(method.invoke(null, context, phoneId).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public int getPhoneIdBySimId(Context context, int simId) {
        int result = simId;
        try {
            Class<?> c = Class.forName("miui.telephony.SimInfoManager");
            Method method = c.getDeclaredMethod("getSlotIdBySimInfoId", Context.class, long.class);
            result = Integer.valueOf(method.invoke(null, context, simId).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean isPhoneExist(Context context, int phoneId) {
        return this.isSimInsert(context, phoneId);
    }

    @Override
    public boolean isSimReady(Context context, int phoneId) {
        boolean result = true;
        try {
            // A negative phoneId selects the default inserted slot.
            int sid = phoneId >= 0 ? phoneId : getDefaultInsertedSlotId(context);
            Object telephonyManagerInstance = invoke(mMSimMgrInstance, MIUI_MULTISIMMANAGER_CLASSNAME, "getTelephonyManager", new Class<?>[]{Context.class, int.class}, new Object[]{context, sid});

            Object isRadioOn = invoke(telephonyManagerInstance, MIUI_TELEPHONY_MANAGER_CLASSNAME, "isRadioOn", null, null);

            // Only an explicit false from isRadioOn marks the SIM not ready; a null result,
            // meaning the call failed, falls through to the SIM state check.
            if (isRadioOn != null && !(Boolean) isRadioOn) {
                result = false;
            } else {
                Object simState = invoke(telephonyManagerInstance, MIUI_TELEPHONY_MANAGER_CLASSNAME, "getSimState", null, null);
                // Ready only when the state equals SIM_STATE_READY. If any step throws, for
                // example when a null state is unboxed, the catch keeps the initial true.
                result = (Integer) simState == TelephonyManager.SIM_STATE_READY;
            }
        } catch (Exception e) {
            //ignore
        }

        return result;
    }

    /**
     * Returns the first slot, 0 or 1, that has a card on multi-SIM devices, and 0 otherwise or
     * when no card is found.
     */
    private int getDefaultInsertedSlotId(Context context) {
        int result = 0;
        if (isMSim()) {
            for (int i = 0; i < MAX_SIM_COUNT; i++) {
                if (this.isSimInsert(context, i)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isSimInsert(Context context, int phoneId) {
        boolean result = true;
        try {
            Object telephonyManagerInstance = invoke(mMSimMgrInstance, MIUI_MULTISIMMANAGER_CLASSNAME, "getTelephonyManager", new Class<?>[]{Context.class, int.class}, new Object[]{context, phoneId});
            Object hasIccCard = invoke(telephonyManagerInstance, MIUI_TELEPHONY_MANAGER_CLASSNAME, "hasIccCard", null, null);
            // A null from either reflective call, for example an unknown method or a missing
            // manager, counts as no card.
            result = hasIccCard != null && (Boolean) hasIccCard;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    public SmsManager getSmsManager(Context context, int slotId) {
        int sid = slotId >= 0 ? slotId : getDefaultInsertedSlotId(context);
        SmsManager smsMgr = null;
        try {
            Class<?> c = SmsManager.class;
            // Uses the SmsManager.getDefault(int) overload when the platform declares it; if it is
            // absent or the call throws, the standard default manager is used instead.
            Method method = c.getDeclaredMethod("getDefault", int.class);
            smsMgr = (SmsManager) method.invoke(null, sid);
        } catch (Exception e) {
            e.printStackTrace();
            smsMgr = SmsManager.getDefault();
        }

        return smsMgr;
    }

    /**
     * Calls MultiSimManager.getInstance() reflectively and returns null silently when the class or
     * method is missing, which is what isValid relies on.
     */
    private static Object getMultiSimManagerInstance() {
        Object instance = null;

        try {
            Class<?> multiSimMgrClass = Class.forName(MIUI_MULTISIMMANAGER_CLASSNAME);
            Method getInstanceMethod = multiSimMgrClass.getDeclaredMethod("getInstance");
            instance = getInstanceMethod.invoke(null);
        } catch (Exception e) {
            //ignore
        }

        return instance;
    }

    /**
     * Looks up a method declared directly on the named class, where a null argsClass means no
     * parameters, and calls it on instance. Any failure is printed and returns null.
     */
    private static Object invoke(Object instance, String className, String methodName, Class<?>[] argsClass, Object[] params) {
        Object result = null;

        try {
            Class<?> classObj = Class.forName(className);
            Method method = classObj.getDeclaredMethod(methodName, argsClass);
            result = method.invoke(instance, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads a declared field of the named class from instance and returns null, after printing the
     * error, if the field is missing or inaccessible.
     */
    private static Object getField(Object instance, String className, String fieldName) {
        Object result = null;
        try {
            Class<?> classObj = Class.forName(className);
            Field field = classObj.getDeclaredField(fieldName);
            result = field.get(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
