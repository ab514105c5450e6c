/*
 * Lets the user pick one of three launcher layouts (4_1, 3_2, 4_2) on a guide screen and confirm
 * it. initView loads the stored layout type into mLauncherLayout and highlights its option. Each
 * option tap runs resetUI to un-highlight the current choice, switches mLauncherLayout, then runs
 * updateUI to highlight the new one. The next button stores the choice through SettingBiz,
 * reinitialises ResConfig and icon font sizes, and finishes with RESULT_OK.
 */
package com.syvaria.home.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.foundation.PrepareTool;

public class GuideSwitchLayoutActivity extends BaseActivity {
	
	private ImageView mImageJingJian;
	private ImageView mImageJingDian;
	private ImageView mImageQingChun;
	
	/**
	 * Currently selected layout and the only state resetUI and updateUI read to decide which
	 * option to restyle, so it must be changed between those two calls.
	 */
	private LauncherLayout mLauncherLayout = null;
	
	private TextView mJingJianTitle;
	private TextView mJingJianDesc;
	
	private TextView mJingDianTitle;
	private TextView mJingDianDesc;
	
	private TextView mQingChunTitle;
	private TextView mQingChunDesc;
	
	private View mLayoutJingJian;
	private View mLayoutJingDian;
	private View mLayoutQingChun;
	
	private View mLayoutBtnSettingNext;
	
	/**
	 * Set from the "fromsetsetwizard" intent extra; stays false when there are no extras or the
	 * key is absent, since getBoolean defaults to false.
	 */
	private boolean mFromSetsetWizard = false;
	private View mLayoutTopBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_switchlayout);
		
		initView();
        
        bindEvent();
	}
	
	private void initView()
	{
		if(getIntent() != null && getIntent().getExtras() != null){
			Bundle extras = getIntent().getExtras();
			mFromSetsetWizard = extras.getBoolean("fromsetsetwizard");
		}
		
		mLayoutTopBar = findViewById(R.id.layout_box_topbar);
		
		mLayoutJingJian = findViewById(R.id.layout_jingjian);
		mLayoutJingDian = findViewById(R.id.layout_jingdian);
		mLayoutQingChun = findViewById(R.id.layout_qingchun);
		
		mLayoutBtnSettingNext = findViewById(R.id.layout_btn_setting_next);
		
		mJingJianTitle = (TextView) findViewById(R.id.text_jingjian_title);
		mJingJianDesc = (TextView) findViewById(R.id.text_jingjian_desc);
		
		mJingDianTitle = (TextView) findViewById(R.id.text_jingdian_title);
		mJingDianDesc = (TextView) findViewById(R.id.text_jingdian_desc);
		
		mQingChunTitle = (TextView) findViewById(R.id.text_qingchun_title);
		mQingChunDesc = (TextView) findViewById(R.id.text_qingchun_desc);
		
		mImageJingJian = (ImageView) findViewById(R.id.image_jingjian);
		mImageJingDian = (ImageView) findViewById(R.id.image_jingdian);
		mImageQingChun = (ImageView) findViewById(R.id.image_qingchun);
		
		
		// The next button is made visible here; it is the only path in this screen that saves a
		// choice and returns RESULT_OK.
		mLayoutTopBar.setBackgroundResource(R.drawable.contact_list_topbar_bg);
		mLayoutBtnSettingNext.setVisibility(View.VISIBLE);
		
		// Loads the stored layout before updateUI so the screen opens with the saved option
		// highlighted; a null or unrecognised value falls to updateUI's else branch and highlights
		// the 3_2 option.
		mLauncherLayout = SettingBiz.getInstance().getLauncherLayoutType();
		
		updateUI();
	}
	
	private void bindEvent()
	{
		mLayoutJingJian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Order matters: resetUI restyles whichever option mLauncherLayout still names, so
				// it must run before the field changes. E.g. from LAYOUT_3_2, a tap here
				// un-highlights the 3_2 option, selects LAYOUT_4_1 and highlights this one.
				resetUI();
				mLauncherLayout = LauncherLayout.LAYOUT_4_1;
				updateUI();
			}
		});
		
		mLayoutJingDian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetUI();
				mLauncherLayout = LauncherLayout.LAYOUT_3_2;
				updateUI();
			}
		});
		
		mLayoutQingChun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetUI();
				mLauncherLayout = LauncherLayout.LAYOUT_4_2;
				updateUI();
			}
		});
		
		mLayoutBtnSettingNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		    	// Stores the layout before ResConfig and PrepareTool run, then sets RESULT_OK;
		    	// leaving with back instead gives the caller the default canceled result and
		    	// stores nothing here.
		    	SettingBiz.getInstance().setLauncherLayoutType(mLauncherLayout);
		    	
		    	ResConfig.init(GuideSwitchLayoutActivity.this);
		        PrepareTool.matchIconFontSize(GuideSwitchLayoutActivity.this);
		        
		        GuideSwitchLayoutActivity.this.setResult(Activity.RESULT_OK);
		        GuideSwitchLayoutActivity.this.finish();
			}
		});
	}
	
	/**
	 * Restores the unselected look (no background, _1 image, normal text colour) only on the
	 * option matching mLauncherLayout, so the other two must already be unselected. LAYOUT_3_2 and
	 * any other value, null included, go to the else branch.
	 */
	private void resetUI()
	{
		// Padding is read before setBackgroundResource and reapplied after it, because setting a
		// background drawable can replace the view's padding with the drawable's own; the values
		// come from the 4_1 option's layout and are applied to whichever option is restyled.
		final int jingjian_padding_top = mLayoutJingJian.getPaddingTop();
		final int jingjian_padding_bottom = mLayoutJingJian.getPaddingBottom();
		final int jingjian_padding_left = mLayoutJingJian.getPaddingLeft();
		final int jingjian_padding_right = mLayoutJingJian.getPaddingRight();
		
		if(mLauncherLayout == LauncherLayout.LAYOUT_4_1){
			mLayoutJingJian.setBackgroundResource(0);
			mLayoutJingJian.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageJingJian.setBackgroundResource(R.drawable.launcher_layout_jingjian_1);
			
			mJingJianTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mJingJianDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		}else if(mLauncherLayout == LauncherLayout.LAYOUT_4_2){
			mLayoutQingChun.setBackgroundResource(0);
			mLayoutQingChun.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageQingChun.setBackgroundResource(R.drawable.launcher_layout_qingchun_1);
			
			mQingChunTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mQingChunDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		}else{
			mLayoutJingDian.setBackgroundResource(0);
			mLayoutJingDian.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageJingDian.setBackgroundResource(R.drawable.launcher_layout_jingdian_1);
			
			mJingDianTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mJingDianDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		}
		
		
	}
	
	/**
	 * Mirror of resetUI: gives the option matching mLauncherLayout the border background, _2 image
	 * and enabled text colour, with the same padding save-and-restore and the same else branch for
	 * LAYOUT_3_2 or any other value.
	 */
	private void updateUI()
	{
		final int jingjian_padding_top = mLayoutJingJian.getPaddingTop();
		final int jingjian_padding_bottom = mLayoutJingJian.getPaddingBottom();
		final int jingjian_padding_left = mLayoutJingJian.getPaddingLeft();
		final int jingjian_padding_right = mLayoutJingJian.getPaddingRight();
		
		if(mLauncherLayout == LauncherLayout.LAYOUT_4_1){
			mLayoutJingJian.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutJingJian.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageJingJian.setBackgroundResource(R.drawable.launcher_layout_jingjian_2);
			
			mJingJianTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mJingJianDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		}else if(mLauncherLayout == LauncherLayout.LAYOUT_4_2){
			mLayoutQingChun.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutQingChun.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageQingChun.setBackgroundResource(R.drawable.launcher_layout_qingchun_2);
			
			mQingChunTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mQingChunDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		}else{
			mLayoutJingDian.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutJingDian.setPadding(jingjian_padding_left, jingjian_padding_top, jingjian_padding_right, jingjian_padding_bottom);
			mImageJingDian.setBackgroundResource(R.drawable.launcher_layout_jingdian_2);
			
			mJingDianTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mJingDianDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		}
	}
}
