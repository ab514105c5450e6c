package com.syvaria.lam.caller_assist;

import java.util.List;

/**
 * What changed between two light-app lists.
 */
public class LamAppListDiff {
	public List<LamAppRow> added;
	public List<LamAppRow> removed;
	public List<LamAppRow> updated;
	public List<LamAppRow> unchanged;
}
