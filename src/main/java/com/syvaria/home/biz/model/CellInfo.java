package com.syvaria.home.biz.model;

/**
 * A saved cell of the desktop: where an item stood before it went missing.
 */
public class CellInfo {
	public long screenId;
	public int cellX;
	public int cellY;
}
