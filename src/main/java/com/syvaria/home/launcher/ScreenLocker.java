/*
 * Singleton broadcast receiver that replaces the system keyguard with the app's own lock screen
 * view. prepare creates it, which registers it for SIM state changes, and then calls enable; while
 * enabled, the keyguard is disabled through a KeyguardLock and screen on/off and alarm broadcasts
 * are received too. onReceive acts only in launcher mode with the lock screen turned on, and
 * passes each intent to the handlers in turn until one claims it. Screen off shows the view paused
 * and screen on shows it resumed, while an alarm, a call, a locked SIM or stopLockScreen make it
 * exit instead. SIM changes call enable or disable, and disable restores the keyguard and drops
 * the screen and alarm filters.
 */
package com.syvaria.home.launcher;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.contact.biz.util.SimpApiEx;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.library.log.JLogger;

public class ScreenLocker extends BroadcastReceiver {
    private static final JLogger logger = JLogger.getLogger("ScreenLocker");
    /**
     * Set once by prepare; getInstance returns null until then, so unprepare needs an earlier
     * prepare.
     */
    private static volatile ScreenLocker instance = null;
    private static final Object locker = new Object();
    private SyvariaLockScreen mLockScreenView;
    private static final String ACTION_SCREEN_ON = "com.syvaria.family.action.SCREEN_ON";
    private static final String ACTION_ALARM_ALERT = "com.syvaria.action.ALARM_ALERT";
    private static final String ACTION_SCREEN_OFF = "com.syvaria.family.action.SCREEN_OFF";
    /**
     * Static last screen action, used to ignore a repeat of the same on or off broadcast.
     */
    private static String sLastAction = null;
    
    /**
     * Double-checked creation under locker with the volatile field; later calls keep the first
     * instance and its first context and only call enable again.
     */
    public static void prepare( Context context ){
        if( instance == null ){
            synchronized (locker) {
                if( instance == null ){
                    instance = new ScreenLocker( context );
                }
            }
        }
        
        getInstance().enable();
    }
    
    public static void unprepare(){
        getInstance().disable();
    }
    
    public static ScreenLocker getInstance(){
        return instance;
    }
    
    
    private Context context;
    private KeyguardManager keyguardManager = null;
    private KeyguardManager.KeyguardLock keyguardLock1 = null;
    /**
     * Guards the enable flag so enable and disable run one at a time.
     */
    private Object enableLocker = new Object();
    private boolean enable = false;
    /**
     * Set by stopLockScreen; while true, screen events make the view exit instead of showing.
     */
    private boolean isStopped = false;
    /**
     * Set when an alarm arrives while the screen is off; the next screen event is then used up
     * without touching the view.
     */
    private boolean isAlarmReceived=false;
    private PowerManager pm=null;
    /**
     * Time of the last alarm broadcast in ms, 0 when none is pending; screen events within 2000 ms
     * of it keep the view hidden.
     */
    private long alarmTime=0;
    
    private ScreenLocker( Context context ){
        logger.debug("screenLocker");
        this.context = context;
        mLockScreenView = new SyvariaLockScreen(context);
        bindSimReceiver();
    }

    private void bindSimReceiver(){
        IntentFilter simFilter = new IntentFilter();
        simFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        simFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(this, simFilter);
    }

    /**
     * Does nothing if already enabled, if the lock screen setting is off, or if the SIM is locked;
     * otherwise it releases the keyguard and registers the screen and alarm filters.
     */
    public void enable(){
        synchronized (this.enableLocker) {
            if( !enable ){
                if((LauncherConfig.getInstance().isEnableLockScreen()) && !SimpApiEx.isSimLocked(context)){
                    disableLock();
                    enable = true;
                }
            }
        }
    }
    
    /**
     * Undoes enable: re-enables the keyguard, unregisters every filter and then registers the SIM
     * filter again.
     */
    public void disable(){
        synchronized (this.enableLocker) {
            if( enable ){
                reenableLock();
                enable = false;
            }
        }
    }
    
    /**
     * The same receiver instance handles screen and alarm actions; onReceive tells them apart by
     * action.
     */
    private void bindReceiver(){
        IntentFilter screenFilter=new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.setPriority(Integer.MAX_VALUE);//增加其优先级
        context.registerReceiver(this, screenFilter);
        
        IntentFilter alarmFilter = new IntentFilter();
        alarmFilter.addAction("com.android.alarmclock.ALARM_ALERT");
        alarmFilter.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(this, alarmFilter);
    }
    
    private void unbindReceiver(){
        // Unregistering drops the SIM filter as well; it is registered again so that a later SIM
        // change can still turn the lock screen back on.
        context.unregisterReceiver(this);
        bindSimReceiver();
    }
    
    private boolean isBinded = false;
    /**
     * isBinded stops the filters from being registered twice and pairs each bind with one
     * reenableLock.
     */
    public void disableLock(){
        logger.debug("disableLock isBinded="+isBinded);
        if(!isBinded){
            bindReceiver();
            disableKeyguard();
            isBinded = true;
        }
    }
    public void stopLockScreen(){
        isStopped = true;
        mLockScreenView.exit();
    }
    public void startLockScreen(){
        isStopped = false;
    }
    public void showLockView(){
        mLockScreenView.show();
    }
    public void hideLockView(){
        mLockScreenView.exit();
    }
    public boolean isShowing(){
    	return mLockScreenView.isShown();
    }
    
    /**
     * Hides the view, and if the screen is off, marks that the next screen event should not bring
     * the view back.
     */
    public void alarmReceived(){
    	mLockScreenView.exit();
	    PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if(mgr.isScreenOn()==false)
			isAlarmReceived=true;
		else
			isAlarmReceived=false;
    }
    
    /**
     * The manager and KeyguardLock are created lazily and reused, so disabling and re-enabling act
     * on the same lock; failures are printed and ignored.
     */
    private void disableKeyguard(){
        try{
            if( keyguardManager == null ){
                keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            }

            if( keyguardLock1 == null ){
                keyguardLock1 = keyguardManager.newKeyguardLock(this.context.getPackageName() + "1");
            }

            keyguardLock1.disableKeyguard();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void reenableLock(){
        logger.debug("reenableLock isBinded="+isBinded);
        
        if(isBinded){
            reenableKeyguard();
            unbindReceiver();
            isBinded = false;
        }
    }
    
    private void reenableKeyguard(){
        try{
            if( keyguardLock1 != null ){
                keyguardLock1.reenableKeyguard();
                logger.debug("lock1 reenable");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * True when PhoneUtil reports a call or the telephony call state is ringing or off-hook.
     */
    public boolean isCalling(Context context){
        boolean isCalling = PhoneUtil.isCalling();
        TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) || isCalling;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        // The do/while(false) lets the first handler that claims the intent break out; a handler
        // returning false passes it on.
        if(LauncherConfig.getInstance().isRunLauncherMode() && LauncherConfig.getInstance().isEnableLockScreen()) {
            do{
                if(handleScreenOnOff(context, intent)){
                    break;
                }
                if(handleSimChanged(context, intent)){
                    break;
                }
                if (handleDeviceChanged(context, intent)) {
                    break;
                }
                if(handleAlarm(context, intent)){
                    break;
                }
            }while(false);
        	
        }
    }
    
    private boolean handleScreenOnOff(Context context, Intent intent) {
        boolean handled = false;
        String action = intent.getAction();
        if(Intent.ACTION_SCREEN_OFF.equals(action)
            || Intent.ACTION_SCREEN_ON.equals(action)){
            // A repeat of the last screen action returns unhandled and falls through to the other
            // handlers, which ignore it; e.g. of two SCREEN_OFF broadcasts in a row, only the
            // first shows the view.
            if (action.equals(sLastAction)) {
                return false;
            }
            handled = true;
            sLastAction = action;
            logger.debug("Intent.action="+intent.getAction()+" isStoped =" + isStopped
                    + " alarmTime=" + alarmTime + " flag="+(alarmTime+2000>TimeUtil.getCurTimeInMillis())+" "+TimeUtil.getCurTimeInMillis());
            // Checked in order: a locked SIM, then the alarm window. E.g. an alarm at t = 10000 ms
            // keeps the view hidden for a screen event at 11500 but not at 12500.
            if(SimpApiEx.isSimLocked(context)){
                //SIM卡锁定时不显示锁屏
                mLockScreenView.exit();
            }else if(alarmTime != 0 && alarmTime+2000 > TimeUtil.getCurTimeInMillis()){
                //判断当前是否是闹铃触发的屏幕锁，如果是，则直接退出
                logger.debug("alarm started.....");
                mLockScreenView.exit();
            }else{
                // Past the alarm window, alarmTime is cleared so it no longer affects later
                // events.
                alarmTime = 0;
                // A pending alarm flag is used up by this one event and the view is left as it is.
                if( isAlarmReceived ){
                    isAlarmReceived=false;
                }else if( isStopped ){
                    mLockScreenView.exit();
                }else if(LauncherConfig.getInstance().isEnableLockScreen()){
                	if(isCalling(context)==false){
                	    if (null == keyguardManager) {
                            keyguardManager=(KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                        }
                        logger.debug("isShowing="+keyguardManager.inKeyguardRestrictedInputMode());
                		if(Intent.ACTION_SCREEN_OFF.equals(action) || "com.syvaria.family.action.SCREEN_OFF".equals(action)){
                			// Screen off: the view is shown in a paused state, so it is already up
                			// when the screen turns on.
                			mLockScreenView.show();
                			mLockScreenView.pause();
                			if (null == pm) {
                			    pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                            }
                            // Runs later on the main thread; if the screen is still off by then,
                            // the KeyguardLock is re-enabled and disabled again.
                            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    if( !pm.isScreenOn() ){
                                        reenableKeyguard();
                                        disableKeyguard();
                                    }
                                }
                            });
                		}else{
                		    // Screen on: the view is shown and resumed.
                		    mLockScreenView.show();
                            mLockScreenView.resume();
                		}
                		
                	}else{
                		//处于拨号界面和通话界面时不锁屏
                	    mLockScreenView.exit();
                	}			            	
                }else{
                    mLockScreenView.exit();
                }
            }
        }
        return handled;
    }
    
    private boolean handleSimChanged(Context context, Intent intent) {
        boolean handled = false;
        String action = intent.getAction();
        // A locked SIM turns everything off; any other SIM state turns it back on, still subject
        // to the checks in enable.
        if( ("android.intent.action.SIM_STATE_CHANGED").equals(action) ){
            handled = true;
            logger.debug("simChangedReceiver");
            if(SimpApiEx.isSimLocked(context)){
                disable();
            }else{
                enable();
            }
        }
        return handled;
    }
    
    private boolean handleAlarm( Context context, Intent intent ){
        boolean handled = false;
        String action = intent.getAction();
        if( "com.android.alarmclock.ALARM_ALERT".equals(action) ){
            handled = true;
            // Timestamp read by handleScreenOnOff for its 2000 ms window.
            alarmTime = TimeUtil.getCurTimeInMillis();
            logger.debug("alarmReceiver Intent.action="+intent.getAction()+" alarmTime="+alarmTime);
            mLockScreenView.exit();
        }
        return handled;
    }
    
    private boolean handleDeviceChanged( Context context, Intent intent ){
        final String action = intent.getAction();
        boolean handled = false;
        if( "android.app.action.DEVICE_POLICY_MANAGER_STATE_CHANGED".equals(action) 
                || Intent.ACTION_USER_PRESENT.equals(action) ){
            handled = true;
            // Releases and re-acquires the keyguard lock and the screen filters on the main
            // thread; reenableLock runs first, so the isBinded check in disableLock does not skip
            // the rebind.
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                
                @Override
                public void run() {
                    reenableLock();
                    disableLock();
                }
            });
        }
        return handled;
    }
}
