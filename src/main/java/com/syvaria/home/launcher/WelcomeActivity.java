/*
 * Shows a four-page welcome pager with a row of dot indicators, records that the welcome has been
 * shown, and then leads into the Launcher activity. onCreate builds the pages and dots, the
 * adapter serves the views held in mViews, and the page listener keeps the dot at the same index
 * selected. The last page either opens a web page, after which onResume starts the launcher when
 * the user comes back, or starts the launcher directly; in both cases this activity then finishes.
 */
package com.syvaria.home.launcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.family.R;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

	private static final String WEBSITE_URL = "http://www.launcher.example/design.html";

	private ViewPager mViewPager;
	private ViewGroup mLayoutPoints;

	private List<View> mViews = new ArrayList<View>();

	/**
	 * Set by the website button; onResume checks it so the launcher is opened when this activity
	 * returns to the front after the browser.
	 */
	private boolean mGotoLauncher = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		disableSetWindowFlags();
		setContentView(R.layout.act_welcome);
		setupView();
		initView();

		//标记已经显示过欢迎页面
		LauncherConfig.getInstance().setWelcomeShowed();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mGotoLauncher) {
			gotoLauncher();
			finish();
		}
	}

	private void setupView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mLayoutPoints = (ViewGroup) findViewById(R.id.points);
	}

	private void initView() {
		View view1 = LayoutInflater.from(this).inflate(
				R.layout.inc_welcome_1, null);
		View view2 = LayoutInflater.from(this).inflate(
				R.layout.inc_welcome_2, null);
		View view3 = LayoutInflater.from(this).inflate(
				R.layout.inc_welcome_3, null);
		View view4 = LayoutInflater.from(this).inflate(R.layout.inc_welcome_4,
				null);

		mViews.add(view1);
		mViews.add(view2);
		mViews.add(view3);
		mViews.add(view4);

		view4.findViewById(R.id.btn_goto_website).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						gotoWebSite();
						mGotoLauncher = true;
					}
				});

		view4.findViewById(R.id.btn_goto_launcher).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						gotoLauncher();
						finish();
					}
				});

		final int hPadding = getResources().getDimensionPixelOffset(
				R.dimen.welcome_point_padding);
		// One dot per page, so dot index i matches page index i, which onPageSelected depends on;
		// only the first dot starts selected because the pager opens on page 0.
		for (int i = 0; i < mViews.size(); i++) {
			ImageView imgView = new ImageView(this);
			imgView.setImageResource(R.drawable.welcome_point_selector);

			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(hPadding, 0, hPadding, 0);
			mLayoutPoints.addView(imgView, lp);

			if (i == 0) {
				imgView.setSelected(true);
			}
		}

		// mViews is filled before the adapter is set, since getCount reads its size.
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mListener);
	}

	/**
	 * Uses the View-based overloads; each page's view is its own key, which is why
	 * isViewFromObject compares by identity. destroyItem only detaches the view from the pager and
	 * keeps it in mViews, so instantiateItem can add the same instance again later. No state is
	 * saved or restored.
	 */
	private PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public void destroyItem(View viewpager, int position, Object arg2) {
			ViewPager pager = (ViewPager) viewpager;
			pager.removeView(mViews.get(position));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public Object instantiateItem(View viewpager, int position) {
			ViewPager pager = (ViewPager) viewpager;
			pager.addView(mViews.get(position));
			return mViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return (arg0 == arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	};

	private ViewPager.OnPageChangeListener mListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// Marks only the dot whose index equals the new page as selected and clears all the
			// others.
			final int count = mLayoutPoints.getChildCount();
			for (int i = 0; i < count; i++) {
				mLayoutPoints.getChildAt(i).setSelected(i == position);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Opens the page in a new task; any failure, such as no app being able to handle the URL, is
	 * caught and only printed, and the caller still sets mGotoLauncher afterwards.
	 */
	private void gotoWebSite() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(WEBSITE_URL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void gotoLauncher() {
		Intent intent = new Intent(this, Launcher.class);
		startActivity(intent);
	}
}
