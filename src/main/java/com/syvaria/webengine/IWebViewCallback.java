package com.syvaria.webengine;

/**
 * What a SyvariaWebView tells its host screen: page loading, posting, errors, title and bar state.
 */
public interface IWebViewCallback {
	void onError(int errCode);

	void onLoading();

	void onLoaded();

	void setTitle(String title);

	void setTopbarStatus(boolean show);

	void setSystemUIStatus(boolean show);

	void onPosting();

	void onPosted();
}
