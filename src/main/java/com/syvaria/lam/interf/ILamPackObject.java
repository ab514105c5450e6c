package com.syvaria.lam.interf;

/**
 * The code object a light-app pack brings; it needs a public no-argument constructor.
 */
public interface ILamPackObject {

	boolean init(ILamHostCallback hostCallback);

	void onResume();

	void onPause();

	void onDestroy();

	Object queryInterface(String componentName);

	void close();
}
