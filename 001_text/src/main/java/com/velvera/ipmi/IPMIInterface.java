package com.velvera.ipmi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One IPMI v1.5 session with a BMC over LAN (RMCP on UDP), authenticated by straight password.
 * The BMC listens on port 623 unless the setting ipmi.port names another.
 */
public class IPMIInterface {

	public static final int NETFN_APP = 0x06;
	public static final int NETFN_OEM = 0x30;

	private static final byte AUTH_NONE = 0;
	private static final byte AUTH_PASSWORD = 4;
	private static final byte ADMINISTRATOR = 4;
	private static final byte[] RMCP_IPMI = { 0x06, 0x00, (byte) 0xFF, 0x07 };

	private final InetSocketAddress bmc;
	private final byte[] userName;
	private final byte[] password;
	private DatagramSocket socket;
	private byte authType = AUTH_NONE;
	private int sessionId;
	private int sessionSequence;
	private int requestSequence;
	private boolean active;

	public IPMIInterface(String host, String userName, String password) {
		this.bmc = new InetSocketAddress(host, Integer.getInteger("ipmi.port", 623));
		this.userName = Arrays.copyOf(userName.getBytes(), 16);
		this.password = Arrays.copyOf(password.getBytes(), 16);
	}

	/**
	 * Logs in: Get Channel Authentication Capabilities, Get Session Challenge, Activate Session
	 * and Set Session Privilege Level.
	 */
	public void open() throws IPMIException {
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(3000);
		} catch (IOException e) {
			throw new IPMIException(e.getMessage());
		}
		byte[] capabilities = sendRequest(NETFN_APP, 0x38, (byte) 0x0E, ADMINISTRATOR);
		if ((capabilities[1] & (1 << AUTH_PASSWORD)) == 0) {
			throw new IPMIException("The BMC does not offer password authentication");
		}
		ByteBuffer challengeRequest = ByteBuffer.allocate(17).put(AUTH_PASSWORD).put(userName);
		ByteBuffer challenge = littleEndian(sendRequest(NETFN_APP, 0x39, challengeRequest.array()));
		sessionId = challenge.getInt();
		authType = AUTH_PASSWORD;
		ByteBuffer activate = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
		activate.put(AUTH_PASSWORD).put(ADMINISTRATOR).put(challenge).putInt(1);
		ByteBuffer session = littleEndian(sendRequest(NETFN_APP, 0x3A, activate.array()));
		session.get();
		sessionId = session.getInt();
		sessionSequence = session.getInt();
		active = true;
		sendRequest(NETFN_APP, 0x3B, ADMINISTRATOR);
	}

	/**
	 * Sends one request in the session and answers the data after the completion code. A
	 * completion code other than 0 becomes an IPMIException.
	 */
	public byte[] sendRequest(int netFn, int command, byte... data) throws IPMIException {
		requestSequence = (requestSequence + 1) & 0x3F;
		ByteBuffer packet = ByteBuffer.allocate(37 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		packet.put(RMCP_IPMI).put(authType).putInt(sessionSequence).putInt(sessionId);
		if (authType != AUTH_NONE) {
			packet.put(password);
		}
		packet.put((byte) (data.length + 7));
		int message = packet.position();
		packet.put((byte) 0x20).put((byte) (netFn << 2)).put(checksum(packet, message, 2));
		packet.put((byte) 0x81).put((byte) (requestSequence << 2)).put((byte) command).put(data);
		packet.put(checksum(packet, message + 3, data.length + 3));
		if (active) {
			sessionSequence++;
		}

		byte[] answer = new byte[1024];
		try {
			socket.send(new DatagramPacket(packet.array(), packet.position(), bmc));
			socket.receive(new DatagramPacket(answer, answer.length));
		} catch (IOException e) {
			throw new IPMIException("No answer from the BMC at " + bmc + ": " + e.getMessage());
		}
		message = answer[4] == AUTH_NONE ? 14 : 30;
		int completionCode = answer[message + 6] & 0xFF;
		if (completionCode != 0) {
			throw new IPMIException(String.format("Command 0x%02X failed: completion code 0x%02X",
					command, completionCode));
		}
		return Arrays.copyOfRange(answer, message + 7, message + (answer[message - 1] & 0xFF) - 1);
	}

	/**
	 * Closes the session, if one was activated, and the socket.
	 */
	public void close() {
		try {
			if (active) {
				sendRequest(NETFN_APP, 0x3C, littleEndian(new byte[4]).putInt(sessionId).array());
			}
		} catch (IPMIException e) {
			// the BMC ends an idle session itself
		} finally {
			active = false;
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static ByteBuffer littleEndian(byte[] bytes) {
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Two's complement of the sum of length bytes from offset. */
	private static byte checksum(ByteBuffer packet, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += packet.get(i);
		}
		return (byte) -sum;
	}
}
