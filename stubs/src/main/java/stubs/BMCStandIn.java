/*
 * Holds one IPMI session at a time. Each accepted Get Session Challenge overwrites sessionId and
 * challenge, so a second client ends the first client's session, whereas a BMC can keep several
 * sessions open.
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * A stand-in for a BMC, not a BMC: it answers the IPMI v1.5 LAN sessions (straight password) and
 * the OEM requests of the command-line tool on UDP, and serves the Redfish Manager resource over
 * HTTPS with the self-signed certificate bmc-standin.p12. It holds every setting in memory.
 *
 * <pre>java [-Dipmi.port=623] [-Dredfish.port=443] -jar bmc-standin.jar &lt;user&gt; &lt;password&gt; [--old-board]</pre>
 *
 * An older board has no TimeZoneName or automatic DST in Redfish, and a seven-byte NTP record. The
 * product key is not activated; only a test's own call of setProductKeyActivated changes that.
 */
public class BMCStandIn {

	private static final String MANAGER = "/redfish/v1/Managers/1";
	private static final byte[] RMCP_IPMI = { 0x06, 0x00, (byte) 0xFF, 0x07 };

	private final String user;
	private final String password;
	private final boolean oldBoard;
	private final SecureRandom random = new SecureRandom();
	/** Records by command and selector, as the tool sends them. */
	private final Map<String, byte[]> records = new ConcurrentHashMap<>();
	private volatile boolean productKeyActivated;
	private volatile boolean systemLockdown;
	private volatile boolean ldapEnabled;
	private volatile boolean adEnabled;
	private byte lanMode = 1;
	private String timeZoneName = "Asia/Taipei";
	private boolean autoDst;
	private int sessionId;
	private byte[] challenge;
	private DatagramSocket ipmi;
	private HttpsServer redfish;

	public BMCStandIn(String user, String password, boolean oldBoard) {
		this.user = user;
		this.password = password;
		this.oldBoard = oldBoard;
		records.put(key(0x61, 0, 1), new byte[] { 10, 0, 0, 1 });
		records.put(key(0x61, 0, 2), new byte[4]);
		records.put(key(0x61, 1, 1), new byte[16]);
		records.put(key(0x61, 1, 2), new byte[16]);
		byte[] ntp = { 1, '+', '0', '8', '0', '0', 0, 1 };
		records.put(key(0x62, 0), oldBoard ? Arrays.copyOf(ntp, 7) : ntp);
		records.put(key(0x62, 1), "0.pool.ntp.org".getBytes());
		records.put(key(0x62, 2), "1.pool.ntp.org".getBytes());
		records.put(key(0x63, 0), new byte[] { 0, 0x14, 0x07, 0, 0, 0, 0 });
		records.put(key(0x63, 1), new byte[0]);
		records.put(key(0x63, 2), new byte[0]);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: java [-Dipmi.port=623] [-Dredfish.port=443] -jar bmc-standin.jar <user> <password> [--old-board]");
			return;
		}
		BMCStandIn bmc = new BMCStandIn(args[0], args[1], Arrays.asList(args).contains("--old-board"));
		bmc.start(Integer.getInteger("ipmi.port", 623), Integer.getInteger("redfish.port", 443));
		System.out.println("BMC stand-in" + (bmc.oldBoard ? " (older board)" : "") + ": IPMI on udp/"
				+ bmc.getIpmiPort() + ", Redfish on https://127.0.0.1:" + bmc.getRedfishPort() + MANAGER);
	}

	/**
	 * Listens on 127.0.0.1; port 0 takes a free one.
	 */
	public void start(int ipmiPort, int redfishPort) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		ipmi = new DatagramSocket(ipmiPort, loopback);
		Thread ipmiThread = new Thread(this::serveIpmi, "ipmi");
		ipmiThread.setDaemon(true);
		ipmiThread.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = BMCStandIn.class.getResourceAsStream("/bmc-standin.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		redfish = HttpsServer.create(new InetSocketAddress(loopback, redfishPort), 0);
		redfish.setHttpsConfigurator(new HttpsConfigurator(tls));
		// HttpServer matches contexts by path prefix, so any path that begins with this one, such
		// as .../Managers/10, also gets the manager. A Redfish service answers an unknown resource
		// with 404.
		redfish.createContext(MANAGER, this::serveManager).setAuthenticator(new BasicAuthenticator("BMC") {
			public boolean checkCredentials(String name, String secret) {
				return user.equals(name) && password.equals(secret);
			}
		});
		redfish.start();
	}

	public void stop() {
		ipmi.close();
		redfish.stop(0);
	}

	public int getIpmiPort() {
		return ipmi.getLocalPort();
	}

	public int getRedfishPort() {
		return redfish.getAddress().getPort();
	}

	public void setProductKeyActivated(boolean activated) {
		productKeyActivated = activated;
	}

	public void setSystemLockdown(boolean lockdown) {
		systemLockdown = lockdown;
	}

	public void setLdapEnabled(boolean enabled) {
		ldapEnabled = enabled;
	}

	public void setADEnabled(boolean enabled) {
		adEnabled = enabled;
	}

	private void serveIpmi() {
		byte[] buffer = new byte[1024];
		while (!ipmi.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				ipmi.receive(request);
				byte[] reply = answer(buffer);
				ipmi.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException | RuntimeException e) {
				// closed, or a packet that is not this tool's
			}
		}
	}

	/**
	 * Answers one request packet; the reply carries no authentication code.
	 */
	private synchronized byte[] answer(byte[] request) {
		boolean authenticated = request[4] != 0;
		int id = ByteBuffer.wrap(request, 9, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		int message = authenticated ? 30 : 14;
		int netFn = (request[message + 1] & 0xFF) >> 2;
		int command = request[message + 5] & 0xFF;
		byte[] data = Arrays.copyOfRange(request, message + 6, message + (request[message - 1] & 0xFF) - 1);
		byte[] passwordCode = Arrays.copyOf(password.getBytes(), 16);
		boolean passwordGood = authenticated && Arrays.equals(passwordCode, Arrays.copyOfRange(request, 13, 29));

		ByteBuffer out = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		int code = 0;
		// The capabilities reply is fixed and ignores which channel and privilege level the
		// request names.
		if (netFn == 0x06 && command == 0x38) {
			out.put(new byte[] { 1, 0x10, 0x04, 0, 0, 0, 0, 0 });
		} else if (netFn == 0x06 && command == 0x39) {
			if (!Arrays.equals(Arrays.copyOf(user.getBytes(), 16), Arrays.copyOfRange(data, 1, 17))) {
				code = 0x81;
			} else {
				sessionId = random.nextInt();
				challenge = new byte[16];
				random.nextBytes(challenge);
				out = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(sessionId).put(challenge);
			}
		} else if (!passwordGood || id != sessionId || sessionId == 0) {
			code = 0xD4;
		} else if (netFn == 0x06 && command == 0x3A) {
			if (!Arrays.equals(challenge, Arrays.copyOfRange(data, 2, 18))) {
				code = 0xD4;
			} else {
				sessionId = random.nextInt() | 1;
				// The starting sequence number and the maximum privilege are fixed values that
				// ignore what the request asks for.
				out = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).putInt(sessionId).putInt(1).put((byte) 4);
			}
		} else if (netFn == 0x06 && command == 0x3B) {
			// The same level comes back whatever level the request asks for, while a BMC sets and
			// reports the requested one.
			out.put((byte) 4);
		} else if (netFn == 0x06 && command == 0x3C) {
			sessionId = 0;
		} else if (netFn == 0x30) {
			byte[] result = oem(command, data);
			if (result == null) {
				code = 0xCC;
			} else {
				out = ByteBuffer.wrap(result);
				out.position(result.length);
			}
		} else {
			code = 0xC1;
		}

		byte[] body = Arrays.copyOf(out.array(), out.position());
		ByteBuffer reply = ByteBuffer.allocate(22 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		reply.put(RMCP_IPMI).put((byte) 0).putInt(0).putInt(id).put((byte) (body.length + 8));
		reply.put((byte) 0x81).put((byte) ((netFn + 1) << 2)).put(checksum(reply.array(), 14, 2));
		reply.put((byte) 0x20).put(request[message + 4]).put((byte) command).put((byte) code).put(body);
		reply.put(checksum(reply.array(), 17, body.length + 4));
		return reply.array();
	}

	/**
	 * The OEM requests; null for one this board refuses.
	 */
	private byte[] oem(int command, byte[] data) {
		switch (command) {
		case 0x60:
			boolean[] state = { true, productKeyActivated, systemLockdown };
			return new byte[] { (byte) (state[data[1]] ? 1 : 0) };
		case 0x64:
			return new byte[] { (byte) (ldapEnabled ? 1 : 0) };
		case 0x65:
			return new byte[] { (byte) (adEnabled ? 1 : 0) };
		case 0x70:
			if (data.length > 0) {
				lanMode = data[0];
			}
			return new byte[] { lanMode };
		case 0x71:
			// modes 0, 1, 2, 3, 5 and 8
			return new byte[] { 0x2F, 0x01 };
		default:
			int selector = command == 0x61 ? 3 : 2;
			String key = key(command, Arrays.copyOfRange(data, 1, selector));
			if (command == 0x62 && data[1] == 3) {
				// the whole NTP record of a board with automatic DST
				if (oldBoard) {
					return null;
				}
				key = key(0x62, 0);
			}
			if (data[0] == 1) {
				records.put(key, Arrays.copyOfRange(data, selector, data.length));
				return new byte[0];
			}
			return records.get(key);
		}
	}

	private void serveManager(HttpExchange exchange) throws IOException {
		int status = 200;
		synchronized (this) {
			if ("PATCH".equals(exchange.getRequestMethod())) {
				JSONObject change = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
				timeZoneName = change.optString("TimeZoneName", timeZoneName);
				Object auto = change.optQuery("/Oem/Velvera/AutoDST");
				autoDst = auto == null ? autoDst : (Boolean) auto;
			} else if (!"GET".equals(exchange.getRequestMethod())) {
				status = 405;
			}
		}
		JSONObject manager = new JSONObject().put("@odata.id", MANAGER).put("Id", "1");
		if (!oldBoard) {
			manager.put("TimeZoneName", timeZoneName);
			manager.put("Oem", new JSONObject().put("Velvera", new JSONObject().put("AutoDST", autoDst)));
		}
		byte[] body = manager.toString().getBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String key(int command, int... selector) {
		return command + Arrays.toString(selector);
	}

	private static String key(int command, byte[] selector) {
		int[] values = new int[selector.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = selector[i];
		}
		return key(command, values);
	}

	private static byte checksum(byte[] bytes, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += bytes[i];
		}
		return (byte) -sum;
	}
}
