package com.syvaria.common.platform.miui;

/**
 * Redmi 2S (and its LC LTE model): the same miui.msim dual-SIM classes and "subscription" slot key
 * as the Redmi 2A.
 */
public class HM2SOemManager extends HM2AOemManager {
}
