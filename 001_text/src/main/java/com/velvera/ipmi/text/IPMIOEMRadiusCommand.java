/*
 * Shows or sets RADIUS authentication over OEM IPMI web-setting calls. preValidate parses four
 * arguments into fields: an on/off flag, a two-byte port, address bytes with their detected
 * format, and a secret. runCommand then calls both handlers, but only one acts. With no arguments,
 * the getter reads selector 0 (flag, port, IPv4), selector 1 (secret) and, when needed, selector 2
 * (IPv6 or FQDN text), then prints a table. With arguments, the setter refuses while Active
 * Directory or LDAP is on, then writes those selectors using the fields preValidate filled.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.ByteUtility;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public class IPMIOEMRadiusCommand extends IPMIX10OEMWebSettingAbstractCommand {
	private byte authentication;
	/**
	 * Filled by ByteUtility.intTo2Bytes from the validated 1-65535 port.
	 */
	private byte[] port;
	/**
	 * Holds the four raw octets for IPv4, or the address text bytes for IPv6 and FQDN, depending
	 * on ipFormat.
	 */
	private byte[] ip;
	private byte[] secret;
	private byte ipFormat;

	private String usage = "Usage: ipmi oem x10cfg radius [<authentication> <port> <ip address> <secret>]\n"
			+ "For authentication:\n"
			+ "On  : 1\n"
			+ "Off : 0\n"
			+ "* The port number should be 1-65535";
	
	/**
	 * checkAddressFormat returns one of these four codes; INVALID stops preValidate, and the other
	 * three pick the write path in handleSetRadiusCommand.
	 */
	final private byte INVALID_IP_FORMAT = 0x0;
	
	final private byte VALID_IPv4_FORMAT = 0x1;
	
	final private byte VALID_IPv6_FORMAT = 0x2;
	
	final private byte VALID_FQDN_FORMAT = 0x3;

	/**
	 * Sent as the IPv4 part of selector 0 when the address is IPv6 or FQDN; the getter treats four
	 * zero octets as the cue to read selector 2 instead.
	 */
	final private byte[] DEFAULT_IPv4 = { 0x00, 0x00, 0x00, 0x00 };
	
	@Override
	public boolean preValidate() {
		// With no arguments this is a query, so there is nothing to parse.
		if (parameters == null) {
			return true;
		}
		if (parameters.length != 4) {
			MOut.get(this).println(usage);
			return false;
		}

		try {
			// parseByte also accepts values like "-1" or "+1", so the range check below is what
			// narrows the flag to 0 or 1.
			authentication = Byte.parseByte(parameters[0]);
		} catch (NumberFormatException ex) {
			MOut.get(this).println("authentication should be number");
			MOut.get(this).println(usage);
			return false;
		}

		if (authentication < 0 || authentication > 1) {
			MOut.get(this).println("authentication should be 0 or 1");
			MOut.get(this).println(usage);
			return false;
		}

		int tempPort;
		try {
			tempPort = Integer.parseInt(parameters[1]);
		} catch (NumberFormatException ex) {
			MOut.get(this).println("port should be number");
			MOut.get(this).println(usage);
			return false;
		}
		if (tempPort < 1 || tempPort > 65535) {
			MOut.get(this).println("port should be 1-65535");
			MOut.get(this).println(usage);
			return false;
		}
		this.port = new byte[2];
		ByteUtility.intTo2Bytes(port, 0, tempPort);
		
		this.ipFormat = checkAddressFormat(parameters[2]);
		if (this.ipFormat == INVALID_IP_FORMAT) {
			MOut.get(this).println("Address format:");
			MOut.get(this).println("IPv4 should be ###.###.###.###");
			MOut.get(this).println("IPv6 should be ###:###:###:###:###:###:###:###");
			MOut.get(this).println("FQDN should be ######.####.#####.###");
			MOut.get(this).println(usage);
			return false;
		}
		if (this.ipFormat == VALID_IPv4_FORMAT) {
			this.ip = ByteUtility.ipToBytes(parameters[2]);
		} else {
			this.ip = parameters[2].getBytes();
		}

		// The secret's byte length, not its character count, is limited to 255; the setter appends
		// a zero byte when sending it.
		secret = parameters[3].getBytes();
		if (secret.length > 255) {
			MOut.get(this).println("Secret should less then 255 characters");
			MOut.get(this).println(usage);
			return false;
		}
		
		return true;
	}

	@Override
	public void runCommand() throws Exception {
		if (!isX10CFGSupported()) {
			MOut.get(this).println("This device is not supported ");
			statusCode = 153;
			return;
		}

		if (this.checkIfSWProductKeyNotActivated()) {
			return;
		}
		
		IPMIOEMWebSettingCommand ipmiOEMWebSettingCommand = new IPMIOEMWebSettingCommand(null);
		ipmiOEMWebSettingCommand.setIPMIInterface(ipmiCMMOEMCommand.getIPMIInterface());
		
		// Each handler returns at once in the mode it does not serve, so exactly one of them does
		// any work.
		handleGetRadiusCommand(ipmiOEMWebSettingCommand);
		handleSetRadiusCommand(ipmiOEMWebSettingCommand);
	}

	private void handleGetRadiusCommand(IPMIOEMWebSettingCommand ipmiCommand) throws Exception {
		if (parameters != null) {
			return;
		}

		// Only a failed read of selector 0 aborts; a null secret from selector 1 is printed as an
		// empty value.
		byte[] params = ipmiCommand.getRadius((byte)0);
		byte[] secret = ipmiCommand.getRadius((byte)1);
		
		if( params == null){
			MOut.get(this).println("Get Radius fail");
			this.statusCode = 149;
			return;
		}
		
		String ipAdrr = getIPAddress(params, ipmiCommand);
		
		String formatServer = " %-50s | %20s \n";

		StringBuffer header = new StringBuffer();
		header.append(String.format(formatServer, "Item", "Value"));
		header.append(String.format(formatServer, "----", "-----"));
		MOut.get(this).printf(formatServer, "RADIUS Authentication",
				params[0] == 1 ? "On" : "Off");
		// The port is decoded from bytes 1 and 2 low byte first; for example, bytes 0x14 and 0x07
		// give 1812.
		MOut.get(this).printf(formatServer, "Port",
				ByteUtility.twoBytesToIntLSB(ByteUtility.getBytes(params, 1, 2)));
		MOut.get(this).printf(formatServer, "IP Address", ipAdrr );
		MOut.get(this).printf(formatServer, "Secret", secret == null ? "": new String(secret).trim());
		
		this.statusCode = 0;
		MOut.get(this).println("\n" + usage);
	}

	private void handleSetRadiusCommand(IPMIOEMWebSettingCommand ipmiCommand)
			throws Exception {
		if (parameters == null) {
			return;
		}

		if (this.checkIfSystemLockdown()) {
			return;
		}
		
		// Check AD Server is enable / disable
		byte[] server = ipmiCommand.getADServer((byte)0);
		if (server == null) {
			MOut.get(this).println("getADServer failed");
			this.statusCode = 149;
			return;
		}

		// Byte 0 of the Active Directory record is read as its enable flag; a value of 1 blocks
		// the RADIUS write.
		byte adAuth = server[0];
		
		if (adAuth == 1) {
			MOut.get(this).println(
					"Active Directory has been enabled, "
							+ "please disable Active Directory before enabling Radius");
			this.statusCode = 149;
			return;
		}
		
		// Check LDAP is enable / disable
		byte[] ldap = ipmiCommand.getLdap((byte)0);
		if (ldap == null) {
			MOut.get(this).println("getLdap failed");
			this.statusCode = 149;
			return;
		}

		byte auth = ldap[0];
		
		if (auth == 1) {
			MOut.get(this).println("LDAP has been enabled, please disable LDAP before enabling Radius");
			this.statusCode = 149;
			return;
		}

		// For IPv4, one 7-byte write to selector 0 carries the flag, the two port bytes and the
		// four octets.
		if (ipFormat == VALID_IPv4_FORMAT) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(1 + port.length
					+ ip.length);
			byteBuffer.put(authentication);
			byteBuffer.put(port);
			byteBuffer.put(ip);

			if (!ipmiCommand.setRadius((byte)0, byteBuffer.array())) {
				MOut.get(this).println("Set RADIUS IPv4 auth, port and ip parameter failed");
				this.statusCode = 149;
				return;
			}
		}

		if (ipFormat == VALID_IPv6_FORMAT || ipFormat == VALID_FQDN_FORMAT) {
			// For IPv6 or FQDN, selector 0 gets a zero IPv4, then selector 2 gets the
			// zero-terminated address text. If the first write fails, selector 2 is left
			// untouched.
			ByteBuffer byteBuffer = ByteBuffer.allocate(1 + port.length + 4);
			byteBuffer.put(authentication);
			byteBuffer.put(port);
			byteBuffer.put(DEFAULT_IPv4);
			if (!ipmiCommand.setRadius((byte)0, byteBuffer.array())) {
				MOut.get(this).println("Set RADIUS IPv6 auth and port parameter failed");
				this.statusCode = 149;
				return;
			}
			
			ByteBuffer byteBufferIPv6 = ByteBuffer.allocate(ip.length + 1);
			byteBufferIPv6.put(ip);
			byteBufferIPv6.put((byte) 0);
			if (!ipmiCommand.setRadius((byte)2, byteBufferIPv6.array())) {
				MOut.get(this).println("Set RADIUS IPv6 or FQDN parameter failed");
				this.statusCode = 149;
				return;
			}
		}
	
		// The secret is written last, on every set path, with a terminating zero byte; "Done"
		// appears only if all earlier writes succeeded.
		ByteBuffer byteBuffer = ByteBuffer.allocate(secret.length + 1);
		byteBuffer.put(secret);
		byteBuffer.put((byte) 0);
		if (!ipmiCommand.setRadius((byte)1, byteBuffer.array())) {
			MOut.get(this).println("Set secret failed");
			this.statusCode = 149;
			return;
		}
		
		MOut.get(this).println("Done");
		this.statusCode = 0;
		
	}

	private String getIPAddress(byte[] params, IPMIOEMWebSettingCommand ipmiCommand) throws IPMIException{
		// Check IPv4 be zero or not
		if (params != null && params.length > 6 && (params[3] | params[4] | params[5] | params[6]) != 0) {
			return (params[3] & 0xFF) + "." + (params[4] & 0xFF) + "."
					+ (params[5] & 0xFF) + "." + (params[6] & 0xFF);

		} else {
			// Fall back to the IPv6 or FQDN address
			StringBuffer strBuffer = new StringBuffer();

			byte[] ipByteArray = ipmiCommand.getRadius((byte)2);
			if(ipByteArray == null) {
				return "0.0.0.0";
			}
			// Each byte becomes one char with no trimming, unlike the secret, which is trimmed
			// before printing.
			for (byte asciiByte : ipByteArray) {
				strBuffer.append(Character.toString((char) asciiByte));
			}

			return strBuffer.toString();
		}
	}

	private byte checkAddressFormat(String addr) {
		final String CHUNK_IPv4 = "([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])";
		final String CHUNK_IPv6 = "[0-9a-fA-F]{1,4}";
		final String CHUNK_FQDN = "[0-9a-zA-Z]([0-9a-zA-Z-]{0,61}[0-9a-zA-Z])?";

		final Pattern IPV4_STD_REGEX = Pattern.compile("^(" + CHUNK_IPv4 + "\\.){3}" + CHUNK_IPv4 + "$");
		final Pattern IPV6_STD_REGEX = Pattern.compile("^(?:" + CHUNK_IPv6 + ":){7}" + CHUNK_IPv6 + "$");
		final Pattern IPV6_COMPRESS_REGEX = Pattern.compile(
				"^((?:" + CHUNK_IPv6 + "(:" + CHUNK_IPv6 + ")*)?)::((?:(" + CHUNK_IPv6 + ":)*" + CHUNK_IPv6 + ")?)$");
		final Pattern IPV6_COMPRESS_REGEX_BORDER = Pattern.compile(
				"^(::(?:" + CHUNK_IPv6 + ")(?::" + CHUNK_IPv6 + "){5})|((?:" + CHUNK_IPv6 + ")(?::" + CHUNK_IPv6
						+ "){5}::)$");
		final Pattern FQDN_REGEX = Pattern.compile("^(" + CHUNK_FQDN + "\\.)*" + CHUNK_FQDN + "$");

		if (IPV4_STD_REGEX.matcher(addr).matches()) {
			return VALID_IPv4_FORMAT;
		} else if (IPV6_STD_REGEX.matcher(addr).matches() || IPV6_COMPRESS_REGEX.matcher(addr).matches()
				|| IPV6_COMPRESS_REGEX_BORDER.matcher(addr).matches()) {
			return VALID_IPv6_FORMAT;
		} else if (FQDN_REGEX.matcher(addr).matches() && addr.length() <= 255 ) {
			return VALID_FQDN_FORMAT;
		} else {
			return INVALID_IP_FORMAT;
		}
	}

	public static void main(String[] args) {		
	}
	
}
