package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMICMMOEMCommand;

import java.util.Properties;

/**
 * Base of the text commands. The start hands a command its session, its parameters (null when
 * none are given) and the BMC's host, user and password, runs preValidate() and then
 * runCommand(); statusCode is the exit status.
 */
public abstract class SuperBladeCommand {

	protected String[] parameters;
	protected int statusCode;
	protected IPMICMMOEMCommand ipmiCMMOEMCommand;
	Properties config;

	public String[] getParameters() {
		return parameters;
	}

	/**
	 * Checks the parameters before anything is sent; false ends the command with status 147.
	 */
	public boolean preValidate() {
		return true;
	}

	public abstract void runCommand() throws Exception;

	/**
	 * The BMC's host, user and password, under those keys.
	 */
	public Properties getConfig() {
		return config;
	}
}
