/*
 * Base launcher activity that registers itself with ActManager on create and removes itself on
 * destroy, and lets subclasses queue back actions. Each pushBackAction makes the new action
 * current and stacks the previous current one; a back press pops and runs the stacked one, making
 * it current, and only with an empty stack falls through to the normal back behaviour.
 */
package com.syvaria.home.launcher;

import android.os.Bundle;

import com.syvaria.home.foundation.ActManager;
import com.syvaria.library.ui.SyvariaBaseActivity;

import java.util.Stack;

public class LauncherBaseActivity extends SyvariaBaseActivity 
{
	static class BackActionManager
	{
    	private Stack<BackAction> mBackStack = new Stack<BackAction>();
    	private BackAction mRawBackAction = null;
    	
    	/**
    	 * Null and an action equal to the current one are ignored. E.g. after pushing A, B, C the
    	 * stack holds A, B and C is current; back runs B, back again runs A, and a third back
    	 * finds the stack empty and returns false.
    	 */
    	private void pushBackAction(BackAction backAction)
    	{
    		if ( null == backAction )
    		{
    			return;
    		}
    		
    		synchronized (mBackStack) {
    			if ( backAction.equals(mRawBackAction) )
    			{
    				return;
    			}
    			
    			if ( null != mRawBackAction )
    			{
        			mBackStack.push(mRawBackAction);
        		}
    			
    			mRawBackAction = backAction;
			}
    	}
    	
    	private BackAction popBackAction()
    	{
    		synchronized (mBackStack) {
        		if ( mBackStack.isEmpty() )
        		{
        			return null;
        		}
        		
        		BackAction backAction = mBackStack.pop();
        		
        		return backAction;
			}
    	}
    	
    	private boolean handleBackPressed()
    	{
    		BackAction backAction = popBackAction();
    		
    		if ( null != backAction )
    		{
    			// The restored action becomes the latest, so a later push stacks it.
    			mRawBackAction = backAction;
    			
    			backAction.doAction();
    			
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
	}
	
    public static interface BackAction
    {
    	void doAction();
    }
    
    protected boolean mEnableBackKey = true;
    
    private BackActionManager  mBackActionManager = new BackActionManager();
    
    protected void setEnableBackKey(boolean enable)
    {
    	mEnableBackKey = enable;
    }
    
    protected void pushBackAction(BackAction backAction)
    {
    	mBackActionManager.pushBackAction(backAction);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ActManager.getInstance().push(this);
    }
    
 
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        
        ActManager.getInstance().pop(this);
    }
    
    
	@Override
	public void onBackPressed() 
	{
		// With the back key disabled the press is swallowed: no back action runs and the activity
		// stays.
		if ( mEnableBackKey )
		{
			if ( !mBackActionManager.handleBackPressed() )
			{
				super.onBackPressed();
			}
		}
		else
		{
			return;
		}
	}
}
