package com.syvaria.home.biz;

import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.launcher.ResConfig;

/**
 * Builds gadget items with their spans. Gadget 1, the weather clock, takes a whole row.
 */
public class GadgetFactory {

	public static final int GADGET_WEATHER_CLOCK = 1;

	public static LauncherGadgetInfo getGadgetInfo(int gadgetId) {
		LauncherGadgetInfo gadget = new LauncherGadgetInfo(gadgetId);
		gadget.spanX = gadgetId == GADGET_WEATHER_CLOCK ? ResConfig.getCellCountX() : 1;
		gadget.spanY = 1;
		return gadget;
	}
}
