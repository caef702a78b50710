/*
 * Captures a remote screen over a KVM connection from the command line. main parses the arguments
 * into static flags, builds a default PNG filename when none is given, loads the native libraries
 * and checks that the output directory exists. It then calls one of the capture overloads, which
 * fill an InfoRepository, open and authenticate the connection through RMConnection, and start
 * RemoteVideo's capture. When the stunnel path is chosen with --port, the static stunnel fields
 * together with a marker file under the temp directory decide whether to clean up or stop stunnel
 * when a connection fails.
 */
package smc;

import com.velvera.ipmi.text.MOut;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tw.com.aten.bean.ConnInfo;
import tw.com.aten.bean.InfoRepository;
import tw.com.aten.bean.UserInfo;
import tw.com.aten.ikvm.bean.KVMInfoRepository;
import tw.com.aten.ikvm.jni.RMConnection;
import tw.com.aten.ikvm.ui.RemoteVideo;

public class ScreenCapture {

	public static final String STUNNEL_Folder = "BMCSecurity";
	InfoRepository infoRepository;
	KVMInfoRepository kvmInfoRepository;
	RemoteVideo remoteVideo;
	/**
	 * Set only by main when a --port argument is present; it picks the int overload of capture and
	 * turns on the marker-file check there.
	 */
	static boolean isStunnel = false;
	public static String stunnelFolder = "";
	/**
	 * True once a non-blank --stunnelFolder- value is given; capture then calls stopStunnel on
	 * failure.
	 */
	public static boolean needRemoveStunnel = false;

	/**
	 * The version is first reduced to two variants: 0, 5 and 9 become 0, and anything else becomes
	 * 11. For example, 13 on a 64-bit JVM loads "iKVM_v11_64" and "SharedLibrary_v11_64", while 0
	 * loads "iKVM64" and "SharedLibrary64". A link error is only printed, so the caller carries on
	 * without the libraries.
	 */
	public static void LoadNativeLibrary(int stunnelVer) {
		switch (stunnelVer) {
		case 0:
		case 5:
		case 9:
			stunnelVer = 0;
			break;
		case 11:
		case 13:
		case 15:
			stunnelVer = 11;
			break;
		default:
			stunnelVer = 11;
		}
		String osArch = System.getProperty("os.arch");
		try {
			if (osArch.indexOf("64") != -1) {
				if (stunnelVer >= 11) {
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("64"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("64"));
				} else {
					System.loadLibrary("iKVM".concat("64"));
					System.loadLibrary("SharedLibrary".concat("64"));
				}

			} else {
				if (stunnelVer >= 11) {
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("32"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("32"));
				} else {
					System.loadLibrary("iKVM".concat("32"));
					System.loadLibrary("SharedLibrary".concat("32"));
				}
			}
			RMConnection.init(ConnInfo.class, UserInfo.class);
			// The thread pauses three seconds after init before any connection is attempted.
			Thread.sleep(3000);
		} catch (UnsatisfiedLinkError ule) {
			System.out.println(ule.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void initRemoteVideo() {
		remoteVideo = new RemoteVideo(null, infoRepository, kvmInfoRepository);
		remoteVideo.startScreenCapture();
	}

	public void capture(String ip, String userName, String password, String filename, boolean isDislayAfterCapture,
			boolean wakeUp) throws Exception {
		// With a String port, the port is parsed by Integer.parseInt, so a non-numeric value
		// throws NumberFormatException before any connection attempt.
		capture(ip, userName, password, filename, isDislayAfterCapture, wakeUp, "5900");
	}

	public void capture(String ip, String userName, String password, String filename, boolean isDislayAfterCapture,
			boolean wakeUp, String port) throws Exception {

		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(ip);
		infoRepository.getConnInfo().setPort(Integer.parseInt(port));
		infoRepository.getConnInfo().setHostName("");
		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(password);
		infoRepository.captureFilename = filename;
		infoRepository.isDisplayAfterCapture = isDislayAfterCapture;
		infoRepository.wakeUp = wakeUp;

		// The repository must be filled before this call, because keepActive reads the connection
		// info and checkValidUser reads the user info. The capture starts only after both succeed.
		if (!RMConnection.keepActive(infoRepository.getConnInfo())) {

			throw new Exception("Connect failed");
		} else {
			if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
				throw new Exception("Authentication failed");
			} else {
				kvmInfoRepository = new KVMInfoRepository();
				initRemoteVideo();
			}
		}

	}

	public void capture(String ip, String userName, String password, String filename, boolean isDislayAfterCapture,
			boolean wakeUp, int port) throws Exception {

		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(ip);
		infoRepository.getConnInfo().setPort(port);
		infoRepository.getConnInfo().setHostName("");
		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(password);
		infoRepository.captureFilename = filename;
		infoRepository.isDisplayAfterCapture = isDislayAfterCapture;
		infoRepository.wakeUp = wakeUp;

		boolean isSSLInstalled = false;
		// The marker path has no separator between the temp directory and the folder name, so its
		// form depends on whether java.io.tmpdir already ends with one.
		String tempDIR = System.getProperty("java.io.tmpdir") + STUNNEL_Folder + File.separator + "sslLog.txt";
		if (isStunnel) {
			File tempFile = new File(tempDIR);
			if (tempFile.exists())
				isSSLInstalled = true;
			else
				isSSLInstalled = false;
		}

		if (!RMConnection.keepActive(infoRepository.getConnInfo())) {
			if (needRemoveStunnel) {
				stopStunnel();
				throw new Exception("Connect failed");
			} else {
				// With no stunnel folder to remove and no marker file, a non-empty cleanup message
				// is printed and the method returns normally instead of throwing.
				if (!isSSLInstalled) {
					String returnMsg = cleanBMCSecurity();
					if (!"".equals(returnMsg)) {
						System.out.println(returnMsg);
						return;
					} else {
						throw new Exception("Connect failed");
					}
				} else {
					throw new Exception("Connect failed");
				}
			}

		} else {
			if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
				if (needRemoveStunnel) {
					stopStunnel();
				}
				throw new Exception("Authentication failed with stunnel");
			} else {
				String OS = checkOS();
				// The marker is written only on Windows after a successful login, so later runs
				// find it and skip the cleanup branch.
				if (!isSSLInstalled && OS.indexOf("Windows") > -1) {
					writeLog(tempDIR, "SSL Installed");
				}

				kvmInfoRepository = new KVMInfoRepository();
				initRemoteVideo();
			}
		}
	}

	public static void writeLog(String filename, String msg) {
		try {
			// The writer is opened in append mode, so repeated runs add to the file. An
			// IOException is silently dropped.
			FileWriter outs = new FileWriter(filename, true);
			outs.write(msg);
			outs.close();
		} catch (IOException e) {
		}
	}

	public String cleanBMCSecurity() {
		String msg = "";
		String OS = checkOS();
		if (OS.indexOf("Windows") == -1) {
			return msg;

		}

		if (!(infoRepository.getConnInfo().getIp().equals("127.0.0.1")
				|| infoRepository.getConnInfo().getIp().equals("::1"))) {
			return msg;
		}

		String tempDIR = System.getProperty("java.io.tmpdir") + STUNNEL_Folder;
		File tempFile = new File(tempDIR);
		File file = null;
		String cmd = null;
		Process p = null;
		if (tempFile.exists()) {
			String absolutePath = tempFile + File.separator + "stunnel.exe";
			file = new File(absolutePath);
			cmd = file.toString();

			try {
				// Each exec waits for its process, so the uninstall runs only after the stop has
				// finished.
				p = Runtime.getRuntime().exec(new String[] { cmd, "-stop", "-quiet" });
				p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}

			absolutePath = tempFile + File.separator + "stunnel.exe";
			file = new File(absolutePath);
			cmd = file.toString();
			try {
				p = Runtime.getRuntime().exec(new String[] { cmd, "-uninstall", "-quiet" });
				p.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		deleteDirectory(tempFile);
		return "Administrator privilege is required to use rsc during first initialization.";
	}

	public static String checkOS() {
		// The OS name and architecture are joined with a colon, so substring tests such as
		// "Windows" or "64" against this value may match either part.
		return System.getProperty("os.name") + ":" + System.getProperty("os.arch");
	}

	/**
	 * Recurses into subdirectories first, because File.delete fails on a non-empty directory. The
	 * result is only the outcome of deleting the top directory, so it is false when that directory
	 * is missing or still holds files.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	public static String getJarPath(Class myClass) {
		String jarDir = "";
		try {
			CodeSource codeSource = myClass.getProtectionDomain().getCodeSource();
			// The location URI is converted to a path so that escaped characters such as %20 are
			// decoded. A URISyntaxException leaves the result as "".
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			jarDir = jarFile.getParentFile().getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return jarDir;
	}

	public static void main(String[] args) throws Exception {

		if (args.length < 3) {
			System.out.println("iKVM Remote screen capture utility V0.91 (Build:160205) - Acme Hardware Co.");
			System.out.println(
					"Usage:java -jar sc.jar <IP> <USERNAME> <PASSWORD> [filename] [--show] [--wakeup] [--port<port>]");
			System.out.println("  --show   : display image after capture");
			System.out.println("  --wakeup : emulate SHIFT key to wakeup screen (if screen is black)");
			System.out.println("");
			System.out.println("");
			System.out.println("Note: If there is no output file in ssh or terminal, please execute following command ");
			System.out.println("      export DISPLAY=:0.0");
			return;
		}

		String ip = args[0];
		String userName = args[1];
		String password = args[2];
		String filename = null;
		int port = 5900;
		boolean isDisplayAfterCapture = false;
		boolean wakeUp = false;

		boolean isDisplayToken = false;
		int stunnelVer = 0;

		// Flags are matched by prefix, with the value glued on. For example, "--port5901" gives
		// substring(6) = "5901", and "--kvmport5900" gives substring(9) = "5900". Only "--port"
		// sets isStunnel.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--show"))
				isDisplayAfterCapture = true;
			if (args[i].equals("--wakeup"))
				wakeUp = true;
			if (args[i].startsWith("--displayToken"))
				isDisplayToken = true;
			if (args[i].startsWith("--port")) {
				port = Integer.parseInt(args[i].substring(6));
				isStunnel = true;
			}
			if (args[i].startsWith("--kvmport"))
				port = Integer.parseInt(args[i].substring(9));

			if (args[i].startsWith("--stunnelFolder-")) {
				stunnelFolder = args[i].substring(16);

				if (!"".equalsIgnoreCase(stunnelFolder.trim())) {
					needRemoveStunnel = true;
				}
			}
			if (args[i].startsWith("--stunnelVer-")) {
				stunnelVer = Integer.parseInt(args[i].substring("--stunnelVer-".length()));
			}

			if (args[i].startsWith("--filename-")) {
				filename = args[i].substring("--filename-".length());
			}
		}

		if (filename == null) {
			boolean isIPv6 = isIPv6(args[0]);

			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss");

			Date date = Calendar.getInstance().getTime();

			// For an IPv6 literal, ip is replaced by the canonical host name, and that value is
			// what getToken and capture receive. The file is named "rsc-" plus the timestamp,
			// because colons cannot appear in many file names.
			if (isIPv6) {
				InetAddress ina = Inet6Address.getByName(args[0]);
				ip = ina.getCanonicalHostName();
				filename = "rsc-" + f.format(date) + ".png";
			} else {
				filename = ip + "-" + f.format(date) + ".png";
			}

		}

		LoadNativeLibrary(stunnelVer);

		String token = getToken(ip);

		if (isDisplayToken) {
			System.out.println(token);
		}

		if (filename != null) {
			// A forward slash takes precedence over a backslash. For "out/shot.png", flagIndex is
			// 3 and the directory "out" must already exist.
			if (filename.lastIndexOf('/') != -1 || filename.lastIndexOf('\\') != -1) {
				int flagIndex = filename.lastIndexOf('/');
				if (flagIndex == -1)
					flagIndex = filename.lastIndexOf('\\');
				File theDir = new File(filename.substring(0, flagIndex));
				if (!theDir.exists()) {
					System.out.println("No such directory");
					return;
				}
			}
		}

		try {
			ScreenCapture sc = new ScreenCapture();

			// With --port the int overload runs the stunnel handling. Otherwise the port is passed
			// as a String to the simpler overload.
			if (isStunnel) {
				sc.capture(ip, userName, password, filename, isDisplayAfterCapture, wakeUp, port);
			} else {
				sc.capture(ip, userName, password, filename, isDisplayAfterCapture, wakeUp, port + "");
			}

		} catch (Exception e) {

			System.out.println(e.getMessage());
			System.exit(-1);
		}
	}

	/**
	 * An HMAC-MD5 is computed over the IP string, keyed by the current local date in yyyyMMdd
	 * form, so the same IP gives a different token each day. It is returned as 32 uppercase hex
	 * characters.
	 */
	public static String getToken(String ip) {
		Mac mac = null;
		byte[] result = null;

		Date date = Calendar.getInstance().getTime();

		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		String dateShortString = f.format(date);

		// getBytes uses the platform default charset for both the key and the message.
		byte[] key = dateShortString.getBytes();
		byte[] plainText = ip.getBytes();

		try {
			mac = Mac.getInstance("HmacMD5");
			SecretKey sks = new SecretKeySpec(key, "HmacMD5");
			mac.init(sks);
			result = mac.doFinal(plainText);
		} catch (IllegalStateException | InvalidKeyException | NoSuchAlgorithmException e) {

		}
		return bytesToHex(result);
	}

	public static final char[] hex = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two characters, high nibble first. The mask keeps negative bytes in range:
	 * a byte of -1 becomes 0xFF, which gives index 15 twice and so "FF".
	 */
	public static String bytesToHex(byte[] b) {
		char[] ret = new char[b.length * 2];
		for (int i = 0, j = 0; i < b.length; i++) {
			ret[j++] = hex[(b[i] & 0xF0) >> 4];
			ret[j++] = hex[b[i] & 0x0F];
		}
		return new String(ret);
	}

	public static boolean isAdmin() {
		Preferences prefs = Preferences.systemRoot();
		try {
			// writing to the system root fails without administrator rights
			prefs.put("foo", "bar");
			prefs.remove("foo");
			// put, remove and flush must all succeed; any exception thrown along the way makes the
			// result false.
			prefs.flush();
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public void stopStunnel() {
		String tmp = getTmpDir();
		// The folder name is appended to the temp directory, and the executable name is later
		// appended straight onto this path with no separator added.
		String stunnelFolderDir = tmp + stunnelFolder;
		File file = new File(stunnelFolderDir);

		String OS = checkOS();
		String stunnel = "stunnel.exe";

		if (OS.indexOf("Windows") > -1) {
			stunnel = "stunnel.exe";

			if (file.exists()) {

				File stunnelFile = new File(stunnelFolderDir + stunnel);
				if (stunnelFile.exists()) {
					String[] execCmd = { stunnelFolderDir + stunnel, "-exit", "-quiet" };

					Process process;
					try {
						process = Runtime.getRuntime().exec(execCmd);
						// After "-exit" the code waits three seconds before deleting the folder,
						// and retries both steps once if the folder still exists.
						Thread.sleep(3000);
						deleteDir(file);

						if (file.exists()) {
							process = Runtime.getRuntime().exec(execCmd);
							Thread.sleep(3000);
							deleteDir(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {

			// Outside Windows, the binary name is "stunnel" on macOS, otherwise "stunnel64" or
			// "stunnel32" depending on whether the name:arch string contains "64".
			if (OS.toLowerCase().indexOf("mac") > -1) {
				stunnel = "stunnel";
			} else if (OS.indexOf("64") > -1) {
				stunnel = "stunnel64";
			} else {
				stunnel = "stunnel32";
			}

			try {
				if (file.exists()) {
					File stunnelFile = new File(stunnelFolderDir + stunnel);
					if (stunnelFile.exists()) {

						try {
							ProcessBuilder builder = new ProcessBuilder("killall", stunnelFolderDir + stunnel);
							builder.redirectErrorStream(true);
							Process process = builder.start();
							process.waitFor();
							Thread.sleep(3000);
							deleteDir(file);
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						try {
							if (file.exists()) {
								// This is a fallback that runs only if the folder survived
								// killall. pkill -f matches the full command line containing the
								// executable path.
								ProcessBuilder builder = new ProcessBuilder("pkill", "-f", stunnelFolderDir + stunnel);
								builder.redirectErrorStream(true);
								Process process = builder.start();
								process.waitFor();
								Thread.sleep(3000);
								deleteDir(file);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						if (file.exists()) {
							System.out.println("1. Please install 'killall' command for stopping stunnel correctly.");
							System.out.println("2. Make sure you have the privilege to kill process and delete files.");
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public String getTmpDir() {
		String tempDIR = System.getProperty("java.io.tmpdir");
		// A trailing separator is added only when it is missing, so "/tmp" becomes "/tmp/" and
		// "/tmp/" stays as it is.
		if (!File.separator.equals(tempDIR.substring(tempDIR.length() - 1, tempDIR.length()))) {
			tempDIR = tempDIR + File.separator;
		}

		return tempDIR;
	}

	/**
	 * listFiles returns null for a plain file, so the recursion stops there and deletes it.
	 * Failures are not reported.
	 */
	void deleteDir(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}

	public static boolean isIPv6(String ip) {
		try {
			// A hostname that is not an IP literal may trigger a DNS lookup. Any failure prints a
			// message and returns false.
			InetAddress address = InetAddress.getByName(ip);
			if (address instanceof Inet6Address) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			MOut.get().println("parse ip format fail");
			return false;
		}
	}
}
