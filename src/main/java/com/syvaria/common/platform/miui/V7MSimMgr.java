/*
 * Adapts a MIUI telephony layer to the IMSimMgr interface entirely through reflection. The
 * constructor caches the MIUI TelephonyManager and SubscriptionManager singletons. Each query then
 * calls methods or reads constants on them through the private invoke and getField helpers, which
 * turn any reflection failure into null. Multi-SIM status and the slot key are cached on first
 * successful read. Slot lookups scan at most MAX_SIM_COUNT slots and default to slot 0, and SMS
 * managers fall back to the standard Android API when the MIUI one can't be reached.
 */
package com.syvaria.common.platform.miui;

import android.content.Context;
import android.net.Uri;
import android.telephony.SmsManager;

import com.syvaria.common.util.ReflectUtil;
import com.syvaria.library.log.JLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class V7MSimMgr implements IMSimMgr {
	
	private final static JLogger log = JLogger.getLogger(V7MSimMgr.class.getSimpleName());
	
	private static final String MIUI_TELEPHONY_MANAGER_CLASSNAME = "miui.telephony.TelephonyManager";
	private static final String MIUI_TELEPHONY_SUBSCRIPTION_MANAGER = "miui.telephony.SubscriptionManager";
	private static final String MIUI_TELEPHONY_SUBSCRIPTION_INFO_CLASSNAME = "miui.telephony.SubscriptionInfo";
	private static final String MIUI_TELEPHONY_MANAGER_GET_PHONE_COUNT = "getPhoneCount";
	private static final String MIUI_SLOT_ID_FIELDNAME = "SLOT_KEY";
	private static final int MAX_SIM_COUNT = 2;

	/**
	 * Either may stay null when the MIUI classes are absent; invoke then calls an instance method
	 * on null, which fails inside invoke and yields null, so queries fall through to their
	 * defaults.
	 */
	private Object mTeleMgrInstance = null;
	private Object mSubscriptionMgr = null;
	/**
	 * Tri-state cache: null means not yet determined.
	 */
	private Boolean mIsMSim = null;
	private String mSlotKey = null;
	
	public V7MSimMgr() {
		mTeleMgrInstance = getTeleMgrInstance();
		mSubscriptionMgr = getSubscriptionMgrInstance();
	}
	
	/**
	 * Lets callers check that the MIUI TelephonyManager is reachable before constructing this
	 * adapter.
	 */
	public static boolean isValid() {
		return getTeleMgrInstance() != null;
	}

	@Override
	public boolean isMSim() {
		boolean ret = true;
		if (mIsMSim == null) {
			try {
				// invoke already swallows reflection errors, so a failed call gives null and
				// caches false; only a non-Integer result reaches the catch and leaves the cache
				// unset for a retry.
				Integer phCount = (Integer) invoke(mTeleMgrInstance, MIUI_TELEPHONY_MANAGER_CLASSNAME, 
						MIUI_TELEPHONY_MANAGER_GET_PHONE_COUNT, null, null);
				mIsMSim = (phCount != null && phCount > 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// True only when the cache holds TRUE, e.g. a phone count of 2 gives true, while 1 or a
		// failed lookup gives false.
		return (mIsMSim == null || true != mIsMSim) ? false : ret;
	}

	@Override
	public Uri getIccUri(Context context, int phoneId) {
		int pid = phoneId;
		// -1 means pick a slot: the first inserted one on multi-SIM, or slot 0 on single-SIM. If
		// no slot has an active SIM, pid stays -1 and is written into the URI.
		if (phoneId == -1) {
			if (isMSim()) {
				for (int i = 0; i < MAX_SIM_COUNT; i ++) {
					if (isSimInsert(context, i)) {
						pid = i;
						break;
					}
				}
			} else {
				pid = 0;
			}
		}
		
		Uri uri = Uri.parse("content://icc/adn").buildUpon()
				.appendQueryParameter(getSimIDKey(), String.valueOf(pid))
				.build();
		return uri;
	}
	
	@Override
	public String getSimIDKey() {
		// Cached only once the field read succeeds; a null result is retried on the next call.
		if (mSlotKey == null) {
			try {
				mSlotKey = (String) getField(null, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, MIUI_SLOT_ID_FIELDNAME);
			} catch (Exception e) {
			}
		}
		
		return mSlotKey;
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
		// Multi-SIM counts subscription records and single-SIM counts ICC cards; both give 0 when
		// the reflective call fails.
		return isMSim() ? getSubscriptionInfoCount() : getIccCardCount();
	}

	@Override
	public int getSimIdByPhoneId(Context context, int phoneId) {
		// 0 is returned when a single-SIM device has no subscription for the slot or the lookup
		// fails.
		long simId = 0;
		try {
			Object sr = invoke(mSubscriptionMgr, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
					"getSubscriptionInfoForSlot", new Class[] { int.class }, new Object[] { phoneId });
			Object result = null;
			if (sr != null) {
				result = invoke(sr, MIUI_TELEPHONY_SUBSCRIPTION_INFO_CLASSNAME, 
						"getSubscriptionId", null, null);
			} else {
				if (isMSim()) {
					result = getField(null, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
							"INVAILD_SUBSCRIPTION_ID");
				}
			}
			if (result != null) {
				// Parsed through toString so both Integer and Long ids work, e.g. an id of 3
				// yields 3, then narrowed to int.
				simId = Long.parseLong(result.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (int) simId;
	}

	@Override
	public int getPhoneIdBySimId(Context context, int simId) {
		// Starts from the SLOT_ID_1 constant; single-SIM devices return it without consulting the
		// subscription.
		long slotId = (Integer) getField(null,
				MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, "SLOT_ID_1");
		try {
			Object sr = invoke(mSubscriptionMgr, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
					"getSubscriptionInfoForSubscription", new Class[] { int.class }, new Object[] { simId });
			Object result = null;
			// On multi-SIM an unknown or inactive subscription maps to the INVAILD_SLOT_ID
			// constant, and only an activated one yields its real slot.
			if (isMSim()) {
				if (sr == null) {
					result = getField(null, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
							"INVAILD_SLOT_ID");
				} else {
					Boolean isActivated = (Boolean) invoke(sr,
							MIUI_TELEPHONY_SUBSCRIPTION_INFO_CLASSNAME,
							"isActivated", null, null);
					if (!isActivated) {
						result = getField(null, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
							"INVAILD_SLOT_ID");
					} else {
						result = invoke(sr, MIUI_TELEPHONY_SUBSCRIPTION_INFO_CLASSNAME,
								"getSlotId", null, null);
					}
				}
			}
			
			if (result != null) {
				slotId = Long.parseLong(result.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return (int) slotId;
	}

	@Override
	public boolean isPhoneExist(Context context, int phoneId) {
		return isSimInsert(context, phoneId);
	}

	@Override
	public boolean isSimReady(Context context, int phoneId) {
		boolean ret = true;
		// A negative slot is replaced by the first inserted slot, or 0.
		if (phoneId < 0) {
			phoneId = getDefaultInsertedSlotId(context);
		}
		try {
			Object state = invoke(mTeleMgrInstance,
					MIUI_TELEPHONY_MANAGER_CLASSNAME, "getSimStateForSlot",
					new Class[] { int.class }, new Object[] { phoneId });
			// Compared by equals against the SIM_STATE_READY constant, so any other state, a null
			// state or a failed constant lookup all report not ready.
			if (state == null
					|| !state.equals(getField(mTeleMgrInstance,
							MIUI_TELEPHONY_MANAGER_CLASSNAME, "SIM_STATE_READY"))) {
				ret = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Scans slots 0 and 1 in order; single-SIM devices and devices with no inserted SIM both get
	 * 0.
	 */
	private int getDefaultInsertedSlotId(Context context) {
		if (isMSim()) {
			for (int i = 0; i < MAX_SIM_COUNT; i ++) {
				if (isSimInsert(context, i)) {
					return i;
				}
			}
		}
		return 0;
	}
	
	private boolean isSimInsert(Context context, int phoneId) {
		boolean ret = false;
		try {
			Object sr = invoke(mSubscriptionMgr, MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
					"getSubscriptionInfoForSlot", new Class[] { int.class }, new Object[] { phoneId });
			// A slot without subscription info counts as inserted only on single-SIM devices whose
			// TelephonyManager reports an ICC card; on multi-SIM such a slot is treated as empty.
			if (sr == null && !isMSim()) {
				ret = (Boolean)invoke(mTeleMgrInstance, MIUI_TELEPHONY_MANAGER_CLASSNAME, 
						"hasIccCard", null, null);
			} else if (sr != null) {
				// With subscription info present, the slot counts only if that subscription is
				// activated.
				Boolean isActivated = (Boolean)invoke(sr, MIUI_TELEPHONY_SUBSCRIPTION_INFO_CLASSNAME,
					"isActivated", null, null);
				ret = isActivated;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	@Override
	public SmsManager getSmsManager(Context context, int slotId) {
		if (slotId < 0) {
			slotId = getDefaultInsertedSlotId(context);
		}
		
		SmsManager sm = null;
		// Three tiers: the MIUI SmsManager for the slot, then SmsManager.getDefault(int) found
		// reflectively, then the plain default manager. Only an exception moves to the next tier;
		// a null from the first tier is returned as is.
		try {
			String miuiSmsMgrClassName = "miui.telephony.SmsManager";
			Object miuiSmsMgrInstance = ReflectUtil.invokeStaticMethod(miuiSmsMgrClassName, "getDefault", 
					new Object[]{ slotId }, new Class<?>[] { int.class });
			sm = (SmsManager) ReflectUtil.invokeMethod(miuiSmsMgrInstance, "getSmsManager", (Object[]) null, (Class<?>[]) null);
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("miui.telephony.SmsManager not found, try standard Android API.", e);
			
			try {
				Class<?> c = SmsManager.class;
				Method method = c.getDeclaredMethod("getDefault", new Class<?>[] { int.class });
				sm = (SmsManager)method.invoke(null, new Object[] { slotId });
			} catch (Exception e1) {
				e1.printStackTrace();
				log.warn("android.telephony.SmsManager.getDefault(int.class) not found, try getDefault().", e1);
				sm =  SmsManager.getDefault();
			}
		}
		
		return sm;
	}

	/**
	 * Return the TelephonyManager instance
	 */
    private static Object getTeleMgrInstance() {
		// Any failure, including a missing class, is swallowed so callers just see null.
		Object instance = null;
		try {
			Class<?> multiSimMgrClass = Class.forName(MIUI_TELEPHONY_MANAGER_CLASSNAME);
			Method getInstanceMethod = multiSimMgrClass.getDeclaredMethod(
					"getDefault", new Class[] {});
			instance = getInstanceMethod.invoke(null, new Object[] {});
		} catch (Exception e) {
		}
		
		return instance;
	}
    
    /**
     * Return the SubscriptionManager instance
     */
    private static Object getSubscriptionMgrInstance() {
    	Object instance = null;
    	try {
			Class<?> subscriptMgrInstance = Class
					.forName(MIUI_TELEPHONY_SUBSCRIPTION_MANAGER);
			Method getDefaultMethod = subscriptMgrInstance
					.getDeclaredMethod("getDefault", new Class[] {});
			instance = getDefaultMethod.invoke(null, new Object[] {});
		} catch (Exception e) {
		}
		
		return instance;
    }
    
    /**
     * Reached from getInsertedSimCount only on multi-SIM devices.
     */
    private int getSubscriptionInfoCount() {
    	int infoCount = 0;
    	try {
			Integer c = (Integer) invoke(mSubscriptionMgr,
					MIUI_TELEPHONY_SUBSCRIPTION_MANAGER, 
					"getSubscriptionInfoCount", null, null);
			if (c != null) {
				infoCount = c;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return infoCount;
    }
    
    private int getIccCardCount() {
    	int cardCount = 0;
    	try {
			Integer c = (Integer) invoke(mTeleMgrInstance,
					MIUI_TELEPHONY_MANAGER_CLASSNAME, 
					"getIccCardCount", null, null);
			if (c != null) {
				cardCount = c;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return cardCount;
    }
    
    /**
     * Invoke a method by reflection; returns null on failure.
     */
	private static Object invoke(Object obj, String className, String methodName,
			Class<?>[] argsClass, Object[] params) {
		// getDeclaredMethod finds only methods declared on className itself, not inherited ones,
		// and a null argsClass means no parameters. Exceptions thrown by the called method are
		// swallowed too, so a null return can't be told apart from a method that returned null.
		Object ret = null;
		try {
			Class<?> classObj = Class.forName(className);
			Method method = classObj.getDeclaredMethod(methodName, argsClass);
			ret = method.invoke(obj, params);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Get a field value by reflection; returns null on failure.
	 */
	private static Object getField(Object obj, String className, String fieldName) {
		// A null obj reads a static field, which is how every caller except isSimReady uses it.
		Object value = null;
		try {
			Class<?> classObj = Class.forName(className);
			Field field = classObj.getDeclaredField(fieldName);
			value = field.get(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
}
