package com.syvaria.common.platform.miui;

/**
 * Redmi 2S MTK LTE: an MTK dual-SIM device like the Redmi 2, with its Gemini SMS manager and MTK
 * IMEI lookup.
 */
public class HM2SMtkLteOemManager extends HM2OemManager {
}
