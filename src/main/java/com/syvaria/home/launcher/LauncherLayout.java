package com.syvaria.home.launcher;

/**
 * The desktop grids, named rows_columns. Stored as the ordinal, so the order must not change.
 */
public enum LauncherLayout {
	LAYOUT_3_2, LAYOUT_4_1, LAYOUT_4_2
}
