package com.velvera.ipmi.text;

import java.io.PrintStream;

/**
 * Gives the stream that the commands print to: standard output as it stands at the call.
 */
public class MOut {

	public static PrintStream get(Object caller) {
		return System.out;
	}

	public static PrintStream get() {
		return get(null);
	}
}
