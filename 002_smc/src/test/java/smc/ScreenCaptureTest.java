/*
 * Runs the capture utility as a separate JVM inside a temporary folder and reads its combined
 * output back from a log file. It then checks the exit code, the printed text and the image files
 * left in that folder. Each assertion on exitCode refers to the latest call of run.
 */
package smc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen capture utility, started as its users start it, against the KVM stand-in that
 * stubs/kvm-standin.sh runs with its defaults: port 5901, password ADMIN, a 1024x768 screen of
 * #3366cc.
 */
class ScreenCaptureTest {

	@TempDir
	Path folder;

	private int exitCode;

	private String run(String... args) throws Exception {
		// The child uses this JVM and this class path, so it loads the same ScreenCapture and stub
		// classes as the test does.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "smc.ScreenCapture"));
		command.addAll(List.of(args));
		File log = File.createTempFile("capture", ".log");
		log.deleteOnExit();
		// Running in the temporary folder keeps relative capture names inside it, so the tests can
		// count exactly the files a run wrote.
		Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// A child still running after 60 seconds is killed, so a hung capture fails the exit-code
		// assertion instead of stalling the test run.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		exitCode = process.waitFor();
		String output = Files.readString(log.toPath());
		System.out.print(output);
		return output;
	}

	@Test
	void capturesTheRemoteScreen() throws Exception {
		String output = run("127.0.0.1", "ADMIN", "ADMIN", "--kvmport5901", "--wakeup", "--displayToken");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains(ScreenCapture.getToken("127.0.0.1")), output);
		File[] captures = folder.toFile().listFiles();
		assertEquals(1, captures.length);
		assertTrue(captures[0].getName().matches("127\\.0\\.0\\.1-\\d{8}-\\d{6}\\.png"), captures[0].getName());
		BufferedImage screen = ImageIO.read(captures[0]);
		assertEquals(1024, screen.getWidth());
		assertEquals(768, screen.getHeight());
		// The mask drops the alpha byte, so only the red, green and blue parts of the pixel are
		// compared.
		assertEquals(0x3366cc, screen.getRGB(10, 10) & 0xFFFFFF);
	}

	@Test
	void printsTheUsageWithFewerThanThreeArguments() throws Exception {
		assertTrue(run("127.0.0.1", "ADMIN").contains("Usage:java -jar sc.jar <IP> <USERNAME> <PASSWORD>"));
	}

	@Test
	void reportsWhatStopsACapture() throws Exception {
		assertTrue(run("127.0.0.1", "ADMIN", "ADMIN", "--kvmport1").contains("Connect failed"));
		assertEquals(255, exitCode);
		assertTrue(run("127.0.0.1", "ADMIN", "wrong", "--port5901").contains("Authentication failed"));
		assertEquals(255, exitCode);
		assertTrue(run("127.0.0.1", "ADMIN", "ADMIN", "--kvmport5901", "--filename-missing/screen.png")
				.contains("No such directory"));
		// None of the three failed runs may leave an image behind, including the one that names a
		// missing directory.
		assertEquals(0, folder.toFile().list().length);
	}
}
