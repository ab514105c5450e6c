/*
 * Lets the user pick one of three home screen layouts and apply it. The screen opens with the
 * stored layout type highlighted. Tapping a tile first un-highlights the tile of the current value
 * through resetUI, then stores the new value in mLauncherLayout and highlights its tile through
 * updateUI, so one tile looks selected as long as resetUI runs before the field changes. Only the
 * OK button saves the choice, and it also asks the launcher model to restart.
 */
package com.syvaria.home.launcher;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.SettingBiz;

/**
 * 选择Launcher布局
 *
 */
public class SwitchLayoutActivity extends BaseActivity {
	
	/**
	 * Choice currently shown as selected; it starts from the stored setting and is only written
	 * back when OK is tapped. resetUI and updateUI both branch on it, so it must hold the old
	 * value during resetUI and the new one during updateUI.
	 */
	private LauncherLayout mLauncherLayout = null;
	private View mLayoutTopBar = null;
	private View mLayoutJingJian;
	private View mLayoutJingDian;
	private View mLayoutQingChun;
	
	private TextView mJingJianTitle;
	private TextView mJingJianDesc;
	private TextView mJingDianTitle;
	private TextView mJingDianDesc;
	private TextView mQingChunTitle;
	private TextView mQingChunDesc;
	
	private ImageView mImageJingJian;
	private ImageView mImageJingDian;
	private ImageView mImageQingChun;
	
	private View mLayoutBtnOk;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.act_switchlayout);
		initView();
		bindEvent();
	}
	
	private void initView() {
		mLayoutTopBar = findViewById(R.id.layout_box_topbar);
		mLayoutJingJian = findViewById(R.id.layout_jingjian);
		mLayoutJingDian = findViewById(R.id.layout_jingdian);
		mLayoutQingChun = findViewById(R.id.layout_qingchun);
		mLayoutBtnOk = findViewById(R.id.layout_btn_sel_ok);
		
		mJingJianTitle = (TextView) findViewById(R.id.text_jingjian_title);
		mJingJianDesc = (TextView) findViewById(R.id.text_jingjian_desc);
		mJingDianTitle = (TextView) findViewById(R.id.text_jingdian_title);
		mJingDianDesc = (TextView) findViewById(R.id.text_jingdian_desc);
		mQingChunTitle = (TextView) findViewById(R.id.text_qingchun_title);
		mQingChunDesc = (TextView) findViewById(R.id.text_qingchun_desc);
		
		mImageJingJian = (ImageView) findViewById(R.id.image_jingjian);
		mImageJingDian = (ImageView) findViewById(R.id.image_jingdian);
		mImageQingChun = (ImageView) findViewById(R.id.image_qingchun);
		
		mLayoutTopBar.setBackgroundResource(R.drawable.setting_topbar_bg);
		// The OK button is made visible here; it is the only control that saves the selection.
		mLayoutBtnOk.setVisibility(View.VISIBLE);
		
		// A stored value other than LAYOUT_4_1 or LAYOUT_4_2, including null, falls into the else
		// branches of resetUI and updateUI and highlights the JingDian tile, the same tile as
		// LAYOUT_3_2.
		mLauncherLayout = SettingBiz.getInstance().getLauncherLayoutType();
		updateUI();
	}
	
	private void bindEvent() {
		mLayoutJingJian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Order matters: resetUI clears the tile of the previous value before the field is
				// overwritten, so swapping these lines would leave the old tile highlighted.
				// Tapping the tile that is already selected clears and re-highlights that same
				// tile.
				resetUI();		
				mLauncherLayout = LauncherLayout.LAYOUT_4_1;
				updateUI();
			}
		});
		
		mLayoutJingDian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetUI();		
				mLauncherLayout = LauncherLayout.LAYOUT_3_2;
				updateUI();
			}
		});
		
		mLayoutQingChun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetUI();		
				mLauncherLayout = LauncherLayout.LAYOUT_4_2;
				updateUI();
			}
		});
		
		mLayoutBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Saves the choice and triggers the restart; this activity does not call finish
				// here.
				SettingBiz.getInstance().setLauncherLayoutType(mLauncherLayout);
				LauncherModel.getInstance().onRestartLauncher();
			}
		});
	}
	
	
	/**
	 * Returns the tile of the current mLauncherLayout to its unselected look: no background, the
	 * _1 image and the plain text colour. Padding is read from the JingJian tile and reapplied to
	 * whichever tile changes, because setBackgroundResource can replace a view's padding with the
	 * drawable's; all three tiles therefore end up with the JingJian padding.
	 */
	private void resetUI() {
		int paddingTop = mLayoutJingJian.getPaddingTop();
		int paddingBottom = mLayoutJingJian.getPaddingBottom();
		int paddingLeft = mLayoutJingJian.getPaddingLeft();
		int paddingRight = mLayoutJingJian.getPaddingRight();
		if( mLauncherLayout == LauncherLayout.LAYOUT_4_1 ) {
			mLayoutJingJian.setBackgroundResource(0);
			mLayoutJingJian.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageJingJian.setBackgroundResource(R.drawable.launcher_layout_jingjian_1);
			mJingJianTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mJingJianDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		} else if(mLauncherLayout == LauncherLayout.LAYOUT_4_2) {
			mLayoutQingChun.setBackgroundResource(0);
			mLayoutQingChun.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageQingChun.setBackgroundResource(R.drawable.launcher_layout_qingchun_1);
			mQingChunTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mQingChunDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		} else {
			mLayoutJingDian.setBackgroundResource(0);
			mLayoutJingDian.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageJingDian.setBackgroundResource(R.drawable.launcher_layout_jingdian_1);
			mJingDianTitle.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
			mJingDianDesc.setTextColor(getResources().getColor(R.color.launcher_switch_layout_text_color));
		}
	}
	
	/**
	 * Mirror of resetUI: gives the tile of the current mLauncherLayout the border background, the
	 * _2 image and the enabled text colour, restoring padding the same way. Both methods must keep
	 * the same three-way mapping, with LAYOUT_3_2 and any other value sharing the else branch.
	 */
	private void updateUI() {
		int paddingTop = mLayoutJingJian.getPaddingTop();
		int paddingBottom = mLayoutJingJian.getPaddingBottom();
		int paddingLeft = mLayoutJingJian.getPaddingLeft();
		int paddingRight = mLayoutJingJian.getPaddingRight();
		if( mLauncherLayout == LauncherLayout.LAYOUT_4_1 ) {
			mLayoutJingJian.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutJingJian.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageJingJian.setBackgroundResource(R.drawable.launcher_layout_jingjian_2);
			mJingJianTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mJingJianDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		} else if(mLauncherLayout == LauncherLayout.LAYOUT_4_2) {
			mLayoutQingChun.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutQingChun.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageQingChun.setBackgroundResource(R.drawable.launcher_layout_qingchun_2);
			mQingChunTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mQingChunDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		} else {
			mLayoutJingDian.setBackgroundResource(R.drawable.launcher_layout_bg_border);
			mLayoutJingDian.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			mImageJingDian.setBackgroundResource(R.drawable.launcher_layout_jingdian_2);
			mJingDianTitle.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
			mJingDianDesc.setTextColor(getResources().getColor(R.color.setting_desc_enable_text_color));
		}
	}
}
