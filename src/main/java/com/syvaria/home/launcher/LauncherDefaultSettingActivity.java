/*
 * Shows instructions for making this app the default home screen and offers a button that opens
 * the system's home-app chooser. The instruction panel is picked from the ROM type that
 * RomTypeManager reports. Only goSettingNow is reached from this screen's button, and a failure to
 * start the chooser is reported with a toast.
 */
package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.family.R;
import com.syvaria.home.launcher.util.RomTypeManager;
import com.syvaria.home.launcher.util.RomTypeManager.RomType;

public class LauncherDefaultSettingActivity extends BaseActivity{
	private Button mBtnSettingNow;
	private View view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_launcher_default_settings);
		
		mBtnSettingNow = (Button)findViewById(R.id.btn_setting_now);
		
		RomType type = RomTypeManager.getInstance().getRomType();
		
		// Each listed ROM type maps to its own included panel; any other type falls through to the
		// google panel.
		if (type == RomType.MIUI_V5) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_miui5);
		} else if (type == RomType.MIUI_V6) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_miui6);
		} else if (type == RomType.HUA_WEI) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_huawei);
		} else if (type == RomType.LENOVO) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_lianxiang);
		} else if (type == RomType.MEI_ZU) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_meizu);
		} else if (type == RomType.COOLPAD) {
			view = findViewById(R.id.layout_inc_launcher_default_setting_coolpad);
		} else {
			view = findViewById(R.id.layout_inc_launcher_default_setting_google);
		}
		
		// Only the panel picked above is made visible here.
		view.setVisibility(View.VISIBLE);
		
		mBtnSettingNow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goSettingNow();
			}
		});
	}
	
	
	
	/**
	 * Starts the framework ResolverActivity with a MAIN/HOME intent so the user can pick a home
	 * app. Starting a component by explicit name can throw on ROMs that lack or protect it, and
	 * the catch turns that into a toast.
	 */
	private void goSettingNow(){
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.HOME");
			intent.setComponent(new ComponentName("android", "com.android.internal.app.ResolverActivity"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.launcher_default_setting_failed_msg), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openSystemSetting(){
		try{  
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startActivity(intent);  
		}catch (Exception e){  
			try{  
				// Fallback when the generic settings action cannot be started: targets the
				// Settings app component directly with a VIEW action. A second failure is ignored.
				Intent intent = new Intent("/");  
				ComponentName cm = new ComponentName("com.android.settings","com.android.settings.Settings");  
				intent.setComponent(cm);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.setAction("android.intent.action.VIEW");  
				startActivity(intent);  
			}catch (Exception e2){  
				
			} 
		}
	}
	
	private void gotoLauncher(){
		Intent intent = new Intent(this, Launcher.class);
    	startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
