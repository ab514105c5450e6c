/*
 * Applies breathing-light (LED) settings to a Notification for MMS, calls, or all other
 * notifications, reading a color and a blink cycle length from Settings.System and splitting the
 * cycle into off and on times. Fallback values come from MIUI settings constants read by
 * reflection in the static block, or, in the default case, from a color read once from the
 * notification manager and cached in a static field. A color of -1 means no custom color, and the
 * LED fields are then left as they were.
 */
package com.syvaria.miui;

import android.app.Notification;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.syvaria.common.util.ReflectUtil;

public final class BreathingLightColorUtil {
	private static final String TAG = BreathingLightColorUtil.class.getSimpleName();
	
	public static final String CALL_BREATHING_LIGHT_COLOR="call_breathing_light_color";
	public static final String CALL_BREATHING_LIGHT_FREQ="call_breathing_light_freq"; 
	/**
	 * Stays -1 unless the reflective read in the static block succeeds, and -1 makes the configure
	 * methods skip setting the LED fields.
	 */
	public static int CALL_BREATHING_LIGHT_COLOR_DEFAULT = -1;
    public static int CALL_BREATHING_LIGHT_FREQ_DEFAULT = -1;
    
    public static final String MMS_BREATHING_LIGHT_COLOR="mms_breathing_light_color";
	public static final String MMS_BREATHING_LIGHT_FREQ="mms_breathing_light_freq";
    
	public static final String BREATHING_LIGHT_COLOR="breathing_light_color";
	public static final String BREATHING_LIGHT_FREQ="breathing_light_freq";
	public static int DEFAULT_NOTIFICATION_COLOR = -1;
    
    static {
        try {
            String str = "android.provider.MiuiSettings";
            // The color is read before the frequency, so a missing frequency field leaves the
            // color already set, while a missing color field leaves it at -1 and jumps to the 4000
            // ms fallback.
            CALL_BREATHING_LIGHT_COLOR_DEFAULT = (Integer) ReflectUtil.getDeclaredStaticProperty(str, "CALL_BREATHING_LIGHT_COLOR_DEFAULT");
            CALL_BREATHING_LIGHT_FREQ_DEFAULT = (Integer) ReflectUtil.getDeclaredStaticProperty(str, "CALL_BREATHING_LIGHT_FREQ_DEFAULT");
        } catch (NoSuchFieldException e) {
            CALL_BREATHING_LIGHT_FREQ_DEFAULT = 4000;
        } catch (Exception e) {

        }
    }
    private BreathingLightColorUtil() {
	};

    public static void configNotificationForMMS(Context context,Notification notification){
    	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    	int color= Settings.System.getInt(context.getContentResolver(),MMS_BREATHING_LIGHT_COLOR,CALL_BREATHING_LIGHT_COLOR_DEFAULT);
        int freq=Settings.System.getInt(context.getContentResolver(), MMS_BREATHING_LIGHT_FREQ,CALL_BREATHING_LIGHT_FREQ_DEFAULT);
        Log.d(TAG, "MMS : color = " + color + ", freq = " + freq);
        if(color != -1 ){
        	notification.ledARGB= color;
        	int[] ledOffOn = BreathingLightColorUtil.getLedPwmOffOn(freq);
        	notification.ledOffMS = ledOffOn[0];
        	notification.ledOnMS = ledOffOn[1];
        	// Clearing DEFAULT_LIGHTS keeps the default LED pattern from overriding the custom
        	// color and timing set just above.
        	notification.defaults &= ~Notification.DEFAULT_LIGHTS;
        }
    }
	public static void configNotificationForCall(Context context,Notification notification){
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        int color= Settings.System.getInt(context.getContentResolver(),CALL_BREATHING_LIGHT_COLOR,CALL_BREATHING_LIGHT_COLOR_DEFAULT);
        int freq=Settings.System.getInt(context.getContentResolver(), CALL_BREATHING_LIGHT_FREQ,CALL_BREATHING_LIGHT_FREQ_DEFAULT);
        Log.d(TAG, "call : color = " + color + ", freq = " + freq);
        if(color != -1 ){
        	notification.ledARGB= color;
        	int[] ledOffOn = BreathingLightColorUtil.getLedPwmOffOn(freq);
        	notification.ledOffMS = ledOffOn[0];
        	notification.ledOnMS = ledOffOn[1];
        }
	}

	public static void configNotificationForDefault(Context context, Notification notification) {
		// The system color is fetched whenever the cached value is -1, so a failed lookup is tried
		// again on the next call.
		if (DEFAULT_NOTIFICATION_COLOR == -1) {
			try {
				Object nm = context.getSystemService(Context.NOTIFICATION_SERVICE);
				DEFAULT_NOTIFICATION_COLOR = (Integer) ReflectUtil.getProperty(nm, "mDefaultNotificationColor");
			} catch (Exception e) {
				e.printStackTrace();
				// On failure the notification is returned untouched, without FLAG_SHOW_LIGHTS
				// being set.
				return;
			}
		}
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		int color = Settings.System.getInt(context.getContentResolver(),BREATHING_LIGHT_COLOR, DEFAULT_NOTIFICATION_COLOR);
		int freq = Settings.System.getInt(context.getContentResolver(), BREATHING_LIGHT_FREQ, CALL_BREATHING_LIGHT_FREQ_DEFAULT);
		Log.d(TAG, "default : color = " + color + ", freq = " + freq);
		if (color != -1) {
			int[] ledOffOn = BreathingLightColorUtil.getLedPwmOffOn(freq);
			notification.ledARGB = color;
			notification.ledOnMS = ledOffOn[1];
			notification.ledOffMS = ledOffOn[0];
		}

	}

	/**
	 * Splits one blink cycle into {off, on} milliseconds, where off is three quarters after
	 * integer division by 4: 4000 gives 3000 off and 1000 on, and 4002 gives 3000 off and 1002 on.
	 */
	private static int[] getLedPwmOffOn(int totalLength) {
        int[] result=new int[2];
        result[0]= (totalLength/4)*3; // default 3/4 off time
        result[1]= totalLength-result[0];
        return result;
    }
}
