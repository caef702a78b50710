package com.velvera.ipmi;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The web-setting OEM requests. Each carries an operation byte (0 get, 1 set) and a selector;
 * a get answers the record, a set sends it after the selector. Records:
 * <ul>
 * <li>board state: one byte, 1 for yes;</li>
 * <li>DNS (selector: protocol, index): the address, 4 bytes for IPv4 or 16 for IPv6;</li>
 * <li>NTP 0: byte 0 enable, bytes 1-5 offset text such as "+0800", byte 6 DST flag, and on
 * boards with automatic DST byte 7 set to 1; NTP 1 and 2: the server names as text;</li>
 * <li>RADIUS 0: auth, port low byte first, IPv4; 1: secret; 2: IPv6 or FQDN text;</li>
 * <li>LDAP 0 and AD 0: byte 0 is 1 when enabled.</li>
 * </ul>
 */
public class IPMIOEMWebSettingCommand {

	public static final byte CMD_BOARD_STATE = 0x60;
	public static final byte CMD_DNS = 0x61;
	public static final byte CMD_NTP = 0x62;
	public static final byte CMD_RADIUS = 0x63;
	public static final byte CMD_LDAP = 0x64;
	public static final byte CMD_AD = 0x65;

	/** Board state selectors. */
	public static final byte X10CFG_SUPPORT = 0;
	public static final byte PRODUCT_KEY = 1;
	public static final byte SYSTEM_LOCKDOWN = 2;

	/** NTP selector of a whole record written by a board with automatic DST. */
	public static final byte NEW_NTP_SETTINGS = 3;

	private static final byte GET = 0;
	private static final byte SET = 1;

	private static final String TIME_ZONE_NAMES = "Etc/GMT+12 Pacific/Pago_Pago Pacific/Honolulu "
			+ "America/Anchorage America/Los_Angeles America/Phoenix America/Denver America/Chicago "
			+ "America/New_York America/Halifax America/Sao_Paulo Atlantic/South_Georgia Atlantic/Azores "
			+ "UTC Europe/London Europe/Berlin Europe/Paris Africa/Cairo Europe/Athens Europe/Moscow "
			+ "Asia/Dubai Asia/Karachi Asia/Kolkata Asia/Dhaka Asia/Bangkok Asia/Shanghai Asia/Taipei "
			+ "Asia/Singapore Asia/Tokyo Australia/Adelaide Australia/Brisbane Australia/Sydney "
			+ "Pacific/Noumea Pacific/Auckland Pacific/Tongatapu Pacific/Kiritimati";

	private IPMIInterface ipmiInterface;

	public IPMIOEMWebSettingCommand(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public void setIPMIInterface(IPMIInterface ipmiInterface) {
		this.ipmiInterface = ipmiInterface;
	}

	public boolean getBoardState(byte selector) throws IPMIException {
		return request(CMD_BOARD_STATE, GET, selector)[0] == 1;
	}

	public String getDNS(byte protocol, byte index) throws IPMIException {
		try {
			return InetAddress.getByAddress(request(CMD_DNS, GET, protocol, index)).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IPMIException("DNS address of unexpected length");
		}
	}

	/**
	 * Writes an address that the caller checked to be IPv4 or IPv6.
	 */
	public boolean setDNS(String ip, byte protocol, byte index) throws IPMIException {
		try {
			return tryRequest(CMD_DNS, join(InetAddress.getByName(ip).getAddress(), SET, protocol, index)) != null;
		} catch (UnknownHostException e) {
			throw new IPMIException(e.getMessage());
		}
	}

	public byte[] getNTPDateTime(byte selector) throws IPMIException {
		return request(CMD_NTP, GET, selector);
	}

	public void setNTPDateTime(byte selector, byte[] record) throws IPMIException {
		request(CMD_NTP, join(record, SET, selector));
	}

	public void setNewNTPSettings(byte[] record) throws IPMIException {
		setNTPDateTime(NEW_NTP_SETTINGS, record);
	}

	/**
	 * True for the NTP record of a board with automatic DST.
	 */
	public boolean isAutoDSTSupport(byte[] record) {
		return record.length > 7 && record[7] == 1;
	}

	/** The time zone names that a board with named time zones takes; the user's index is 1-based. */
	public static ArrayList<String> getNTPTimeZoneNameArrayList() {
		return new ArrayList<>(Arrays.asList(TIME_ZONE_NAMES.split(" ")));
	}

	/**
	 * The numbered list with each zone's standard offset, one line a zone in formatPattern (number,
	 * offset, name) under a heading line.
	 */
	public static String getNTPTimeZoneNameList(String formatPattern) {
		DateTimeFormatter offset = DateTimeFormatter.ofPattern("'(UTC'xxx')'");
		StringBuilder list = new StringBuilder(String.format(formatPattern, "No.", "UTC Offset", "Time Zone"));
		ArrayList<String> names = getNTPTimeZoneNameArrayList();
		for (int i = 0; i < names.size(); i++) {
			ZoneId zone = ZoneId.of(names.get(i));
			list.append(String.format(formatPattern, i + 1,
					offset.format(zone.getRules().getStandardOffset(Instant.now())), names.get(i)));
		}
		return list.toString();
	}

	/** Null when the read fails. */
	public byte[] getRadius(byte selector) {
		return tryRequest(CMD_RADIUS, GET, selector);
	}

	public boolean setRadius(byte selector, byte[] record) {
		return tryRequest(CMD_RADIUS, join(record, SET, selector)) != null;
	}

	/** Null when the read fails. */
	public byte[] getLdap(byte selector) {
		return tryRequest(CMD_LDAP, GET, selector);
	}

	/** Null when the read fails. */
	public byte[] getADServer(byte selector) {
		return tryRequest(CMD_AD, GET, selector);
	}

	private byte[] request(byte command, byte... data) throws IPMIException {
		return ipmiInterface.sendRequest(IPMIInterface.NETFN_OEM, command, data);
	}

	private byte[] tryRequest(byte command, byte... data) {
		try {
			return request(command, data);
		} catch (IPMIException e) {
			return null;
		}
	}

	private static byte[] join(byte[] record, byte... head) {
		return ByteBuffer.allocate(head.length + record.length).put(head).put(record).array();
	}
}
