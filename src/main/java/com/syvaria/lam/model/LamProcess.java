package com.syvaria.lam.model;

/**
 * The process a light-app component starts in, as told to LamEnv.
 */
public enum LamProcess {
	MAIN, PACK_UPDATER, LITE_PUSH_RECEIVER
}
