/*
 * Exposes a MIUI SIM-card helper that reaches the system's MiuiSimManager only through reflection,
 * so nothing here links against MIUI classes. getHMSimCard probes for a manager instance and
 * returns a V5SimCard only when one is obtained, otherwise null. Each V5SimCard query fetches the
 * manager again through getMiuiSimCardInstance, calls a named method on it through invoke, and
 * falls back to a fixed default when the call or the unboxing of its result fails.
 */
package com.syvaria.common.platform.miui;

import android.content.Context;

import com.syvaria.common.util.ReflectUtil;

import java.lang.reflect.Method;

public class HMSimCardUtil {
    public static ISimCard getHMSimCard(Context context) {
        return isV5(context) ? new V5SimCard(context) : null;
    }

    /**
     * True only when the static getInstance lookup yields a non-null manager object.
     */
    private static boolean isV5(Context context) {
        return V5SimCard.getMiuiSimCardInstance(context) != null;
    }

    /**
     * Looks up a method declared directly on the named class, so inherited methods are not found,
     * and calls it on instance; a null argsClass matches a method with no parameters. Any
     * reflection failure is printed and becomes a null result, so callers must expect null.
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

    private static interface ISimCard {
        boolean isMsim();
        int getAvailableSimCount();
        int getSlotIdBySimId(int simId);
        int getSimIdBySlotId(int slotId);
        boolean isSimInserted(int simId);
        boolean isSimReady(int simId);
        boolean isSimUsimType(int simId);
    }

    private static class V5SimCard implements ISimCard {
        private static final String IMIUI_SIM_MANAGER_CLASS_NAME = "miui.msim.telephony.IMiuiSimManager";
        private static final String IS_MISIM_METHOD_NAME = "isMSim";
        private static final String GET_INSERTED_SIM_COUNT_METHOD_NAME = "getInsertedSimCount";
        private static final String GET_SLOTID_BY_SIMID_METHOD_NAME = "getSlotIdBySimId";
        private static final String GET_SIMID_BY_SLOTID_METHOD_NAME = "getSimIdBySlotId";

        private Context mContext;

        private V5SimCard(Context context) {
            this.mContext = context;
        }

        @Override
        public boolean isSimInserted(int simId) {
            return false;
        }

        @Override
        public boolean isSimReady(int simId) {
            return false;
        }

        @Override
        public boolean isSimUsimType(int simId) {
            return false;
        }

        @Override
        public boolean isMsim() {
            boolean result = false;
            try {
                // If invoke returns null, unboxing the Boolean throws, the catch absorbs it, and
                // false is returned.
                result = (Boolean) invoke(getMiuiSimCardInstance(this.mContext), IMIUI_SIM_MANAGER_CLASS_NAME, IS_MISIM_METHOD_NAME, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public int getAvailableSimCount() {
            // One SIM is assumed when the count cannot be read, for example when invoke returned
            // null and the Integer unboxing threw.
            int result = 1;
            try {
                result = (Integer) invoke(getMiuiSimCardInstance(this.mContext), IMIUI_SIM_MANAGER_CLASS_NAME, GET_INSERTED_SIM_COUNT_METHOD_NAME, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public int getSlotIdBySimId(int simId) {
            // Starts as the identity mapping, so a failed lookup returns simId unchanged: input 1
            // with no manager gives 1.
            int result = simId;
            try {
                Object simManager = getMiuiSimCardInstance(this.mContext);
                result = (Integer) invoke(simManager, IMIUI_SIM_MANAGER_CLASS_NAME, GET_SLOTID_BY_SIMID_METHOD_NAME, new Class<?>[]{int.class}, new Object[]{simId});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public int getSimIdBySlotId(int slotId) {
            // Same identity fallback as getSlotIdBySimId: a failed lookup returns slotId itself.
            int result = slotId;
            try {
                Object simManager = getMiuiSimCardInstance(this.mContext);
                result = (Integer) invoke(simManager, IMIUI_SIM_MANAGER_CLASS_NAME, GET_SIMID_BY_SLOTID_METHOD_NAME, new Class<?>[]{int.class}, new Object[]{slotId});
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Obtains the manager through its static getInstance(Context). Any exception, including a
         * missing class or method, is swallowed without printing and leaves the result null, which
         * makes isV5 false.
         */
        private static Object getMiuiSimCardInstance(Context context) {
            Object instance = null;
            try {
                Class<?> miuiSimClass = ReflectUtil.safeClassForName("miui.msim.telephony.MiuiSimManager");
                Method newInstanceMethod = ReflectUtil.safeGetMethod(miuiSimClass, "getInstance", Context.class);
                instance = newInstanceMethod.invoke(null, context);
            } catch (Exception e) {
                //ignore
            }

            return instance;
        }
    }
}
