package com.velvera.ipmi;

/**
 * Hands the OEM commands the session that they send their requests on.
 */
public class IPMICMMOEMCommand {

	private final IPMIInterface ipmiInterface;

	public IPMICMMOEMCommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public IPMIInterface getIPMIInterface() {
		return ipmiInterface;
	}
}
