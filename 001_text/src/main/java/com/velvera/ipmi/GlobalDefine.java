package com.velvera.ipmi;

/**
 * Settings shared by the commands.
 */
public class GlobalDefine {

	/** At 1 the commands also print why a read failed. */
	public static int SMCIPMITOOL_DEBUG_LEVEL = 0;
}
