package com.syvaria.lam.interf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.util.List;

/**
 * What the light-app host offers a pack's code object.
 */
public interface ILamHostCallback {

	JSONObject getHostDesc();

	String realizeLamUrl(String url);

	Context getAppContext();

	Activity getActivity();

	FrameLayout getTopFL();

	WebView getWebView();

	Handler getMainHandler();

	Handler getBkgndHandler();

	Object queryInterface(String organization, String artifact, String componentName);

	void quit();

	List<JSONObject> getAllAppDesc();

	JSONObject getCurrentAppDesc();

	boolean openApp(String organization, String name);
}
