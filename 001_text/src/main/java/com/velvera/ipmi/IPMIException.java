package com.velvera.ipmi;

/**
 * A request that the BMC refused, that got no answer, or whose answer could not be used.
 */
public class IPMIException extends Exception {

	public IPMIException(String message) {
		super(message);
	}
}
