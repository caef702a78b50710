/*
 * Shows or sets a device's DNS server addresses through OEM web-setting IPMI commands. When
 * arguments are given, preValidate runs first and stores the address family and server slot in
 * fields that only the set path reads. With no arguments, runCommand reads both slots for IPv4 and
 * IPv6 and prints them. With arguments, it checks system lockdown and then writes one address.
 * statusCode ends as 0 on success, 149 on a failed get or set, and 153 when x10cfg is unsupported.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.GlobalDefine;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMILanCommand;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.redfish.RedfishHttpUtils;

public class IPMIOEMDNSStateCommand extends IPMIX10OEMWebSettingAbstractCommand {

	/**
	 * Address family codes passed to getDNS and setDNS.
	 */
	public static final byte DNS_IPV4 = 0;
	public static final byte DNS_IPV6 = 1;
	
	/**
	 * Server slot numbers; only 1 and 2 pass validation.
	 */
	public static final byte DNS_INDEX1 = 1;
	public static final byte DNS_INDEX2 = 2;

	private byte dnsProtocol;
	private byte dnsIndex;

	@Override
	public boolean preValidate() {
		if (null != getParameters()) {
			// The family is taken from the address text itself: IPv4 is tried first, then IPv6,
			// and anything else is rejected before any device call.
			if (IPMILanCommand.isIPAddress(getParameters()[0])) {			
				dnsProtocol = DNS_IPV4;
			} else if (RedfishHttpUtils.isIPv6(getParameters()[0])) {
				dnsProtocol = DNS_IPV6;
			} else {
				MOut.get(this).println("Invalid IP format");
				printUsage();
				return false;
			}

			// Without a second argument the first slot is used.
			dnsIndex = DNS_INDEX1;

			if (getParameters().length > 1) {
				try {
					dnsIndex = Integer.valueOf(getParameters()[1]).byteValue();
				} catch (NumberFormatException e) {
					// A non-numeric slot becomes 0 so the range check below rejects it, e.g. "a"
					// gives 0 and prints "Invalid DNS index".
					dnsIndex = 0;
				}
				
			}

			if (dnsIndex < DNS_INDEX1 || DNS_INDEX2 < dnsIndex) {
				MOut.get(this).println("Invalid DNS index");
				printUsage();
				return false;
			}
		}
		return true;
	}

	public void runCommand() throws Exception {
		if (checkIfX10CFGNotSupported())
			return;
		if (checkIfSWProductKeyNotActivated())
			return;

		IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(
				ipmiCMMOEMCommand.getIPMIInterface());

		boolean result;
		// Lockdown is checked only on the write path, so a read still runs on a locked system.
		if (null == getParameters()) {
			result = getDNSAction(command);
		} else {
			if (checkIfSystemLockdown())
				return;

			result = setDNSAction(command);
		}

		statusCode = result ? 0 : 149;
	}

	private void printUsage() {
		MOut.get(this).println("Usage: ipmi oem x10cfg dns [<ip> [number]] ");
		MOut.get(this).println("IP: ");
		MOut.get(this).println(" IPv4/IPv6");
		MOut.get(this).println("Number: ");
		MOut.get(this).println(" DNS1 : 1");
		MOut.get(this).println(" DNS2 : 2");
	}

	/**
	 * Checks whether x10cfg is supported by the device.
	 * 
	 * @return true if x10cfg is not supported
	 */
	private boolean checkIfX10CFGNotSupported() {
		if (!this.isX10CFGSupported()) {
			MOut.get(this).println("This device is not supported");
			statusCode = 153;
			return true;
		}
		return false;
	}

	/**
	 * Reads the four addresses in the order shown; if one read throws, the later ones stay null
	 * and the error is printed only at debug level 1. The table is printed only when the first
	 * IPv4 address was read, e.g. a failure on the third read still prints both DNS1 rows and no
	 * DNS2 rows.
	 */
	private boolean getDNSAction(IPMIOEMWebSettingCommand command) {
		String dns1IPv4 = null;
		String dns1IPv6 = null;
		String dns2IPv4 = null;
		String dns2IPv6 = null;

		try {
			dns1IPv4 = command.getDNS(DNS_IPV4, DNS_INDEX1);
			dns1IPv6 = command.getDNS(DNS_IPV6, DNS_INDEX1);
			dns2IPv4 = command.getDNS(DNS_IPV4, DNS_INDEX2);
			dns2IPv6 = command.getDNS(DNS_IPV6, DNS_INDEX2);
		} catch (IPMIException e) {
			if (GlobalDefine.SMCIPMITOOL_DEBUG_LEVEL == 1) {
				MOut.get(this).println(e.getMessage());
			}
		}

		if (null != dns1IPv4) {
			StringBuffer output = new StringBuffer();
			String formatTemplate = " %10s: %-20s \n";
			output.append("--------------------------------------------------\n");
			output.append(String.format(formatTemplate, "IPv4 DNS1", dns1IPv4));
			if (null != dns2IPv4)
				output.append(String.format(formatTemplate, "DNS2", dns2IPv4));
			output.append("--------------------------------------------------\n");
			if (null != dns1IPv6)
				output.append(String.format(formatTemplate, "IPv6 DNS1", dns1IPv6));
			if (null != dns2IPv6)
				output.append(String.format(formatTemplate, "DNS2", dns2IPv6));

			MOut.get(this).print(output.toString());
			return true;
		}
		MOut.get(this).println("Get DNS failed");
		return false;
	}

	/**
	 * An exception from setDNS is not caught here and leaves runCommand without setting
	 * statusCode; a false result prints "Set DNS failed".
	 */
	private boolean setDNSAction(IPMIOEMWebSettingCommand command) throws IPMIException {
		String ipAddress = getParameters()[0];
		if (command.setDNS(ipAddress, dnsProtocol, dnsIndex)) {
			MOut.get(this).println("Done");
			return true;
		}

		MOut.get(this).println("Set DNS failed");
		return false;
	}

}
