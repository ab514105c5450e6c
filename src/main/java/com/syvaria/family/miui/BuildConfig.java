package com.syvaria.family.miui;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
