package com.velvera.ipmi;

import java.util.regex.Pattern;

/**
 * Address checks of the LAN commands.
 */
public class IPMILanCommand {

	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])";
	private static final Pattern IPV4 = Pattern.compile("(" + OCTET + "\\.){3}" + OCTET);

	/**
	 * True for a dotted IPv4 address such as 192.168.1.10.
	 */
	public static boolean isIPAddress(String address) {
		return IPV4.matcher(address).matches();
	}
}
