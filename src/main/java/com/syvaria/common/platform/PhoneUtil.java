/*
 * Reports and controls the phone's call state. prepare registers a CallListener, which records
 * under sLocker whether a call is active and hides the ScreenLocker lock view during calls.
 * isRinging and isCalling ask TelephonyManager first and then the hidden ITelephony interface
 * through reflection; isCalling can fall back to the listener's flag. endCall and
 * answerRingingCall act on the current call, either by reflective ITelephony calls or by
 * broadcasting simulated headset-hook key events. Failures are printed and become null or false
 * instead of being thrown.
 */
package com.syvaria.common.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.syvaria.common.AppEnv;
import com.syvaria.common.util.ApiEx;
import com.syvaria.common.util.ReflectUtil;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.ScreenLocker;
import com.syvaria.library.log.JLogger;

import java.lang.reflect.Method;

public class PhoneUtil {
    /**
     * API level 23 is where the reflective ITelephony calls isRinging and isIdle start passing the
     * caller's package name as a String argument; below it they take no arguments.
     */
    private static final int ANDROID_VERSION_6 = 23;
    private static JLogger logger = JLogger.getLogger("PhoneUtil");
    
    /**
     * Must run before isCalling can rely on its listener fallback, because sIsCalling stays false
     * until the first callback. Each call registers a new CallListener with LISTEN_CALL_STATE, and
     * only the TelephonyManager holds a reference to it.
     */
    public static void prepare(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
        CallListener listener = new CallListener();  
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); 
    }
    
    /**
     * Turns call-state callbacks into the shared sIsCalling flag and hides the lock screen while a
     * call is ringing or off hook.
     */
    private static class CallListener extends PhoneStateListener {  
        
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
            // The flag is written before isCalling() is called below, so that method's fallback
            // already sees the new state.
            synchronized (sLocker) {
               sIsCalling = (state != TelephonyManager.CALL_STATE_IDLE);
            }
            logger.warn("phone OnReceive onCallStateChanged state=" + state);
            // RINGING and OFFHOOK hide the lock view. IDLE also hides it while isCalling() still
            // reports a call through TelephonyManager or ITelephony. Only an idle state that
            // isCalling() confirms leaves the view alone.
            if (state == TelephonyManager.CALL_STATE_IDLE && !isCalling()){
            }else {
            	// getInstance() can return null when no lock screen exists, and then nothing is
            	// hidden.
            	if(ScreenLocker.getInstance() != null) {
            		ScreenLocker.getInstance().hideLockView();
    			}
            }
        }  
    } 
    
    /**
     * Guards sIsCalling. isRinging and isCalling also hold this lock for their whole query.
     */
    private static final Object sLocker = new Object();
    private static boolean sIsCalling = false;
    
    /**
     * Calls TelephonyManager's non-public getITelephony through reflection with access checks
     * turned off. It returns null when the service is missing or when any Throwable is thrown, so
     * callers must check for null.
     */
    public static ITelephony getITelephony(Context context) {
    	ITelephony iTelephony = null;
    	try {
	        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  		
	        if(tm == null) {
	        	return null;
	        }
			Method getITelephonyMethod = tm.getClass().getDeclaredMethod("getITelephony");
			getITelephonyMethod.setAccessible(true);  
			iTelephony = (ITelephony)getITelephonyMethod.invoke(tm);
    	}  catch (Throwable e) {
    		e.printStackTrace();
    	}
		return iTelephony;
	}
    
    public static boolean isEmergencyCall(String phoneNumber) {
      return PhoneNumberUtils.isEmergencyNumber(phoneNumber);
    }
    
    /**
     * @return true if phone is ringing. 
     */
    public static boolean isRinging() {
    	synchronized (sLocker) {
            TelephonyManager tm = (TelephonyManager)SyvariaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            // ITelephony is consulted only when TelephonyManager does not report RINGING. It comes
            // from ApiEx here, not from getITelephony in this class, and an exception along the
            // way leaves the result false.
            boolean isRinging = (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING);
            if (!isRinging) {
            	try {
            		ITelephony iTelephony = ApiEx.getITelephony();
                    if(iTelephony!=null){
                    	if(Build.VERSION.SDK_INT>=ANDROID_VERSION_6) {
							isRinging = (Boolean)ReflectUtil.invokeMethod(iTelephony, "isRinging", new Object[]{AppEnv.context.getPackageName()}, new Class[]{String.class});	
						}else {
							isRinging = (Boolean)ReflectUtil.invokeMethod(iTelephony, "isRinging", null, null);							
						}	
                    }else{
                    	isRinging = false;
                    }  
        		} catch (Throwable e) {
        			e.printStackTrace();
        		}            	
            }

            return isRinging;            
		}
    }

    /**
     * @return true if phone is calling
     */
    public static boolean isCalling() {
        // Any TelephonyManager state other than IDLE counts as calling with no further check. An
        // IDLE report is checked again against ITelephony.isIdle; for example, IDLE from
        // TelephonyManager with isIdle false gives true.
        synchronized (sLocker) {
            TelephonyManager tm = (TelephonyManager)SyvariaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            boolean isCalling = true;
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                // fall back to the state tracked by the listener when ITelephony is unavailable
                boolean isIdle = !sIsCalling;
                try {
                    ITelephony iTelephony = ApiEx.getITelephony();
                    if(iTelephony!=null){
                    	if(Build.VERSION.SDK_INT>=ANDROID_VERSION_6) {
    						isIdle = (Boolean)ReflectUtil.invokeMethod(iTelephony, "isIdle", new Object[]{AppEnv.context.getPackageName()}, new Class[]{String.class});
                    	}else {
                    		isIdle = (Boolean)ReflectUtil.invokeMethod(iTelephony, "isIdle", null, null);
                    	}
                    }
                } catch (Throwable e) {
                	// When the reflective call throws, isIdle keeps the listener-based value set
                	// above.
                	e.printStackTrace();
                }
                isCalling = !isIdle;
            }
            return isCalling;
        }
    }
    
    /**
     * Does nothing when ITelephony cannot be obtained. Errors from the reflective endCall are
     * printed and swallowed, so the caller gets no success result.
     */
    public static void endCall(Context context){
        ITelephony iTelephony = getITelephony(context);
        if (iTelephony != null) {
        	try {
        		ReflectUtil.invokeMethod(iTelephony, "endCall", null, null);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * @return true if success, otherwise false.
     */
    public static boolean answerRingingCall(Context context){
        // From API level 10 up, answering is simulated with broadcasts; below that,
        // ITelephony.answerRingingCall is invoked directly. Any Throwable makes the result false.
        boolean answered = false;
        try {
            if(Build.VERSION.SDK_INT>=10){
                answered = answerRingingCallEx(context);
            }else{
                ITelephony iTelephony = getITelephony(context);
                ReflectUtil.invokeMethod(iTelephony, "answerRingingCall", null, null);
                // Here true only means the reflective call returned without throwing.
                answered = true;
            }
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    	return answered;
    }
    
    /**
     * Returns true once every broadcast has been sent without an exception; it never checks
     * whether the call was actually picked up.
     */
    private static boolean answerRingingCallEx(Context context){
        boolean answered = false;
        try {
            if(Build.VERSION.SDK_INT>=14){
            	// From API level 14 up, a single headset-hook ACTION_UP key event goes out as an
            	// ordered media-button broadcast. Only receivers holding CALL_PRIVILEGED receive
            	// it.
            	Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");
            }else{
            	// Lower levels simulate a full headset cycle in this order: plug in (state 1,
            	// microphone 1), key down, key up, then unplug (state 0). This way, receivers see
            	// a connected headset when the hook key arrives.
            	Intent headSetHookIntent = new  Intent(Intent.ACTION_HEADSET_PLUG);
                // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                // runtime.
                headSetHookIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                headSetHookIntent.putExtra("state", 1); 
                headSetHookIntent.putExtra("microphone", 1);
                headSetHookIntent.putExtra("name", "Headset");
                context.sendOrderedBroadcast(headSetHookIntent, "android.permission.CALL_PRIVILEGED");
                
                Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
                context.sendOrderedBroadcast(mediaButtonIntent, "android.permission.CALL_PRIVILEGED");
                
                Intent mediaButtonIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent keyEvent2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                mediaButtonIntent2.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent2);
                context.sendOrderedBroadcast(mediaButtonIntent2, "android.permission.CALL_PRIVILEGED");
                
                // The unplug broadcast returns the headset state to disconnected after the key
                // press.
                Intent headSetHookIntent2 = new  Intent(Intent.ACTION_HEADSET_PLUG);
                headSetHookIntent2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                headSetHookIntent2.putExtra("state", 0); 
                headSetHookIntent2.putExtra("microphone", 1);
                headSetHookIntent2.putExtra("name", "Headset");
                context.sendOrderedBroadcast(headSetHookIntent2, "android.permission.CALL_PRIVILEGED");
            }
            answered = true;
        } catch (Throwable e) {
        	e.printStackTrace();
        }
    	return answered;
    }
    
}
