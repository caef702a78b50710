package com.velvera.ipmi;

/**
 * The LAN interface mode requests. A mode request without data reads the mode, with one byte
 * sets it; the capability request answers the mask of allowed modes, up to two bytes, low first.
 */
public class IPMIAMIOEMCommand {

	public static final byte CMD_LAN_MODE = 0x70;
	public static final byte CMD_LAN_MODE_CAPABILITY = 0x71;

	private final IPMIInterface ipmiInterface;

	public IPMIAMIOEMCommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public byte[] getLANModeCap() throws IPMIException {
		return ipmiInterface.sendRequest(IPMIInterface.NETFN_OEM, CMD_LAN_MODE_CAPABILITY);
	}

	public byte getLANMode() throws IPMIException {
		return ipmiInterface.sendRequest(IPMIInterface.NETFN_OEM, CMD_LAN_MODE)[0];
	}

	public void setLANMode(byte mode) throws IPMIException {
		ipmiInterface.sendRequest(IPMIInterface.NETFN_OEM, CMD_LAN_MODE, mode);
	}
}
