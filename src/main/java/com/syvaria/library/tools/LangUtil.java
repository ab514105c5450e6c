package com.syvaria.library.tools;

/** The library's name for com.syvaria.common.util.LangUtil, whose static helpers it inherits. */
public class LangUtil extends com.syvaria.common.util.LangUtil {
}
