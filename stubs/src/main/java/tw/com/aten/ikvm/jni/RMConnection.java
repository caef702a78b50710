package tw.com.aten.ikvm.jni;

import com.shinyhut.vernacular.client.VernacularClient;
import com.shinyhut.vernacular.client.VernacularConfig;
import com.shinyhut.vernacular.client.rendering.ColorDepth;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.aten.bean.ConnInfo;
import tw.com.aten.bean.UserInfo;

/**
 * Replacement of the iKVM client library's connection, which needs a native library that can't
 * be had: the remote screen is reached as a VNC (RFB) server through the vernacular client. One
 * connection at a time.
 */
public class RMConnection {

	private static Socket socket;
	private static VernacularClient client;
	private static volatile BufferedImage screen;
	private static final CountDownLatch firstScreen = new CountDownLatch(1);

	/**
	 * The native library registered the bean classes here; without it there is nothing to set up.
	 */
	public static void init(Class<?> connInfoClass, Class<?> userInfoClass) {
	}

	/**
	 * Opens the connection and answers whether it is up. A KVM that stays silent for 10 s ends
	 * the session, so no read waits forever.
	 */
	public static boolean keepActive(ConnInfo connInfo) {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(connInfo.getIp(), connInfo.getPort()), 10000);
			socket.setSoTimeout(10000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Logs in on the open connection and answers whether the password was taken. From then on
	 * the remote screen is kept as it updates.
	 */
	public static boolean checkValidUser(UserInfo userInfo) {
		VernacularConfig config = new VernacularConfig();
		config.setUsernameSupplier(userInfo::getUserName);
		config.setPasswordSupplier(userInfo::getPassword);
		config.setColorDepth(ColorDepth.BPP_24_TRUE);
		config.setScreenUpdateListener(image -> {
			screen = (BufferedImage) image;
			firstScreen.countDown();
		});
		client = new VernacularClient(config);
		client.start(socket);
		return client.isRunning();
	}

	public static VernacularClient getClient() {
		return client;
	}

	/**
	 * The whole remote screen as last updated, waiting for the first update; null if none came.
	 */
	public static BufferedImage getScreen(long timeoutSeconds) throws InterruptedException {
		firstScreen.await(timeoutSeconds, TimeUnit.SECONDS);
		return screen;
	}
}
