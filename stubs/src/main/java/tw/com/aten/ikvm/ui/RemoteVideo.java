package tw.com.aten.ikvm.ui;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import tw.com.aten.bean.InfoRepository;
import tw.com.aten.ikvm.bean.KVMInfoRepository;
import tw.com.aten.ikvm.jni.RMConnection;

/**
 * Replacement of the iKVM client library's remote video (the library can't be had): captures the
 * screen of the connection that RMConnection opened.
 */
public class RemoteVideo {

	private static final int SHIFT_KEY_SYM = 0xFFE1;

	private final JFrame frame;
	private final InfoRepository infoRepository;

	/**
	 * @param frame the window to show the capture in, or null for a new one
	 */
	public RemoteVideo(JFrame frame, InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository) {
		this.frame = frame;
		this.infoRepository = infoRepository;
	}

	/**
	 * Sends SHIFT first when wakeUp is set, writes one whole frame as a PNG to captureFilename,
	 * closes the connection and shows the image when isDisplayAfterCapture is set.
	 */
	public void startScreenCapture() {
		BufferedImage screen = null;
		try {
			if (infoRepository.wakeUp) {
				RMConnection.getClient().updateKey(SHIFT_KEY_SYM, true);
				RMConnection.getClient().updateKey(SHIFT_KEY_SYM, false);
				// the woken screen comes in the next updates
				Thread.sleep(1000);
			}
			screen = RMConnection.getScreen(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			RMConnection.getClient().stop();
		}
		try {
			if (screen == null) {
				System.out.println("No screen received");
				return;
			}
			ImageIO.write(screen, "png", new File(infoRepository.captureFilename));
		} catch (Exception e) {
			System.out.println("Capture failed: " + e.getMessage());
			return;
		}
		if (infoRepository.isDisplayAfterCapture) {
			BufferedImage shown = screen;
			SwingUtilities.invokeLater(() -> {
				JFrame window = frame != null ? frame : new JFrame(infoRepository.captureFilename);
				window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
				window.add(new JLabel(new ImageIcon(shown)));
				window.pack();
				window.setVisible(true);
			});
		}
	}
}
