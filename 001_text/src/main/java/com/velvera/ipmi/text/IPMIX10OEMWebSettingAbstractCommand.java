package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;

/**
 * Base of the x10cfg commands, which ask the BMC whether it supports them, whether its product
 * key is activated and, before a write, whether the system is locked down.
 */
public abstract class IPMIX10OEMWebSettingAbstractCommand extends SuperBladeCommand {

	/**
	 * A failed read counts as not supported.
	 */
	public boolean isX10CFGSupported() {
		try {
			return getBoardState(IPMIOEMWebSettingCommand.X10CFG_SUPPORT);
		} catch (IPMIException e) {
			return false;
		}
	}

	/**
	 * @return true, with status 153, when the product key is not activated
	 */
	public boolean checkIfSWProductKeyNotActivated() throws IPMIException {
		if (getBoardState(IPMIOEMWebSettingCommand.PRODUCT_KEY)) {
			return false;
		}
		MOut.get(this).println("The product key is not activated; activate it on the BMC to use this command");
		statusCode = 153;
		return true;
	}

	/**
	 * @return true, with status 149, when system lockdown forbids writes
	 */
	public boolean checkIfSystemLockdown() throws IPMIException {
		if (!getBoardState(IPMIOEMWebSettingCommand.SYSTEM_LOCKDOWN)) {
			return false;
		}
		MOut.get(this).println("System lockdown is on; settings cannot be changed");
		statusCode = 149;
		return true;
	}

	private boolean getBoardState(byte selector) throws IPMIException {
		return new IPMIOEMWebSettingCommand(ipmiCMMOEMCommand.getIPMIInterface()).getBoardState(selector);
	}
}
