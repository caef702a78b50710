/*
 * Drives each text command end to end through CommandLine.run against two in-process BMCs, a board
 * with named time zones and automatic DST and an older board, checking exit status and printed
 * text. Each test starts both boards afresh with the product key activated, so writes in one test
 * do not carry into another. The run helper points the IPMI and Redfish ports at the chosen board
 * and keeps what was printed in output.
 */
package com.velvera.ipmi.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.BMCStandIn;

/**
 * The commands of the command-line tool, through its start, against in-process BMC stand-ins:
 * one of a board with named time zones and automatic DST, one of an older board.
 */
class CommandLineTest {

	private BMCStandIn board;
	private BMCStandIn oldBoard;
	/**
	 * Everything the most recent run printed; the assertions after a run read it.
	 */
	private String output;

	@BeforeEach
	void startBoards() throws Exception {
		board = new BMCStandIn("ADMIN", "secret", false);
		oldBoard = new BMCStandIn("ADMIN", "secret", true);
		for (BMCStandIn bmc : new BMCStandIn[] { board, oldBoard }) {
			bmc.start(0, 0);
			bmc.setProductKeyActivated(true);
		}
	}

	@AfterEach
	void stopBoards() {
		board.stop();
		oldBoard.stop();
	}

	/** Runs the command words against bmc, keeps what it printed and answers its status. */
	private int run(BMCStandIn bmc, String password, String command) {
		// Both boards share one JVM, and the session and the Redfish requests read these
		// properties when they connect, so every run sets them for its own board.
		System.setProperty("ipmi.port", String.valueOf(bmc.getIpmiPort()));
		System.setProperty("redfish.port", String.valueOf(bmc.getRedfishPort()));
		String[] args = Stream.concat(Stream.of("127.0.0.1", "ADMIN", password), Stream.of(command.split(" ")))
				.toArray(String[]::new);
		PrintStream standardOut = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// MOut hands out System.out as it stands at each call, so swapping it captures the
		// command's text; finally restores it and echoes the text so a failing assertion still
		// shows it.
		System.setOut(new PrintStream(printed, true));
		try {
			return CommandLine.run(args);
		} finally {
			System.setOut(standardOut);
			output = printed.toString();
			standardOut.print(output);
		}
	}

	private void assertRuns(BMCStandIn bmc, String command, String expected) {
		assertEquals(0, run(bmc, "secret", command));
		assertTrue(output.contains(expected), output);
	}

	@Test
	void showsTheDNSServers() {
		assertRuns(board, "ipmi oem x10cfg dns", "IPv4 DNS1: 10.0.0.1");
	}

	@Test
	void setsOneDNSServer() {
		// An IPv6 server goes to index 2 and an IPv4 one to the default index; the listing prints
		// IPv6 uncompressed, as InetAddress.getHostAddress does.
		assertRuns(board, "ipmi oem x10cfg dns 2001:db8::53 2", "Done");
		assertRuns(board, "ipmi oem x10cfg dns 192.168.7.53", "Done");
		assertRuns(board, "ipmi oem x10cfg dns", "IPv4 DNS1: 192.168.7.53");
		assertTrue(output.contains("DNS2: 2001:db8:0:0:0:0:0:53"), output);
	}

	@Test
	void showsTheLANModeAndTheAllowedModes() {
		assertRuns(board, "ipmi oem lani", "Current LAN interface is [ Shared ]");
		assertTrue(output.contains("5:Failover-AIOM\n8:Failover-Onboard"), output);
		assertTrue(!output.contains("4:Share-AOC"), output);
	}

	@Test
	void setsTheLANMode() {
		assertRuns(board, "ipmi oem lani 8", "done");
		assertRuns(board, "ipmi oem lani", "Current LAN interface is [ Failover-Onboard ]");
		// Mode 4 passes the parameter check but is not in the board's allowed-mode mask, so it
		// fails later with 153; mode 9 fails the check itself with 147 below.
		assertEquals(153, run(board, "secret", "ipmi oem lani 4"));
		assertTrue(output.contains("This mode is not supported"), output);
	}

	@Test
	void listsTheNTPSettings() {
		assertRuns(board, "ipmi oem x10cfg ntp list", "Time Zone                 : Asia/Taipei");
		assertTrue(output.contains("Auto Daylight Saving Time : No"), output);
		assertRuns(oldBoard, "ipmi oem x10cfg ntp list", "Time Zone            : UTC +0800");
		assertTrue(output.contains("Primary NTP Server   : 0.pool.ntp.org"), output);
	}

	@Test
	void showsAndSetsTheNTPState() {
		assertRuns(board, "ipmi oem x10cfg ntp state", "Enable");
		assertRuns(board, "ipmi oem x10cfg ntp state disable", "Done");
		assertRuns(board, "ipmi oem x10cfg ntp state", "Disable");
	}

	@Test
	void showsAndSetsDaylightSaving() {
		// The board starts on Asia/Taipei, which has no daylight-saving transitions, so
		// setAutoDstEnable answers 1 and the command stops with 149; zone 9 of the 1-based list is
		// America/New_York, after which enabling succeeds.
		assertEquals(149, run(board, "secret", "ipmi oem x10cfg ntp daylight yes"));
		assertTrue(output.contains("This timezone does not support auto DST"), output);
		assertRuns(board, "ipmi oem x10cfg ntp timezone 9", "Done");
		assertRuns(board, "ipmi oem x10cfg ntp daylight yes", "Done");
		assertRuns(board, "ipmi oem x10cfg ntp daylight", "Yes");

		// The older board keeps the DST flag in its NTP record instead, which the list shows as
		// Daylight Saving Time.
		assertRuns(oldBoard, "ipmi oem x10cfg ntp daylight", "No");
		assertRuns(oldBoard, "ipmi oem x10cfg ntp daylight yes", "Done");
		assertRuns(oldBoard, "ipmi oem x10cfg ntp list", "Daylight Saving Time : Yes");
	}

	@Test
	void showsAndSetsTheTimeZone() {
		// Index 27 of the list is Asia/Taipei, and the zone list prints its standard offset as
		// (UTC+08:00).
		assertRuns(board, "ipmi oem x10cfg ntp timezone", "Time Zone[27]: Asia/Taipei");
		assertTrue(output.contains("(UTC+08:00) Asia/Taipei"), output);
		assertRuns(board, "ipmi oem x10cfg ntp timezone 15", "Done");
		assertRuns(board, "ipmi oem x10cfg ntp timezone", "Time Zone[15]: Europe/London");

		assertRuns(oldBoard, "ipmi oem x10cfg ntp timezone -0530", "Done");
		assertRuns(oldBoard, "ipmi oem x10cfg ntp timezone", "-0530");
		// A short offset such as +08 is stored as the full five-character +0800.
		assertRuns(oldBoard, "ipmi oem x10cfg ntp timezone +08", "Done");
		assertRuns(oldBoard, "ipmi oem x10cfg ntp timezone", "+0800");
	}

	@Test
	void showsTheRadiusSettings() {
		assertRuns(board, "ipmi oem x10cfg radius", "Port");
		assertTrue(output.contains("1812"), output);
	}

	@Test
	void setsTheRadiusSettings() {
		// Parameters are enable, port, server and secret; a name server is kept as text, then an
		// IPv4 server replaces it.
		assertRuns(board, "ipmi oem x10cfg radius 1 1645 radius.example.com s3cr3t", "Done");
		assertRuns(board, "ipmi oem x10cfg radius", "radius.example.com");
		assertTrue(output.contains("s3cr3t"), output);
		assertRuns(board, "ipmi oem x10cfg radius 1 1812 192.168.7.9 other", "Done");
		assertRuns(board, "ipmi oem x10cfg radius", "192.168.7.9");
		assertTrue(output.matches("(?s).*Port\\s+\\|\\s+1812.*Secret\\s+\\|\\s+other.*"), output);
	}

	@Test
	void stopsWhenTheProductKeyIsNotActivated() {
		board.setProductKeyActivated(false);
		for (String command : new String[] { "ipmi oem x10cfg dns", "ipmi oem x10cfg ntp list",
				"ipmi oem x10cfg ntp daylight", "ipmi oem x10cfg radius" }) {
			// Read-only commands stop too, each with 153.
			assertEquals(153, run(board, "secret", command));
			assertTrue(output.contains("The product key is not activated"), output);
		}
	}

	@Test
	void systemLockdownBlocksWritesOnly() {
		board.setSystemLockdown(true);
		assertEquals(149, run(board, "secret", "ipmi oem x10cfg ntp state disable"));
		assertTrue(output.contains("System lockdown"), output);
		assertEquals(149, run(board, "secret", "ipmi oem x10cfg dns 192.168.7.53"));
		// Reads still work under lockdown.
		assertRuns(board, "ipmi oem x10cfg ntp state", "Enable");
	}

	@Test
	void radiusNeedsADAndLDAPOff() {
		board.setADEnabled(true);
		// Active Directory is checked first; once it is off, an enabled LDAP blocks the write with
		// its own message.
		assertEquals(149, run(board, "secret", "ipmi oem x10cfg radius 1 1812 192.168.7.9 s"));
		assertTrue(output.contains("please disable Active Directory"), output);
		board.setADEnabled(false);
		board.setLdapEnabled(true);
		assertEquals(149, run(board, "secret", "ipmi oem x10cfg radius 1 1812 192.168.7.9 s"));
		assertTrue(output.contains("please disable LDAP"), output);
	}

	@Test
	void refusesAWrongPassword() {
		assertEquals(1, run(board, "wrong", "ipmi oem lani"));
		assertTrue(output.contains("Login failed"), output);
	}

	@Test
	void refusesBadParameters() {
		String[] commands = { "ipmi oem lani 9", "ipmi oem x10cfg dns 10.0.0.256", "ipmi oem x10cfg dns 10.0.0.1 3",
				"ipmi oem x10cfg ntp state on", "ipmi oem x10cfg ntp daylight maybe", "ipmi oem x10cfg ntp timezone 99",
				"ipmi oem x10cfg radius 2 1812 10.0.0.1 s", "ipmi oem x10cfg radius 1 0 10.0.0.1 s" };
		for (String command : commands) {
			// Each is refused by the parameter check with 147 before anything is written; timezone
			// 99 lies past the 36 listed names.
			assertEquals(147, run(board, "secret", command), command);
		}
		// The older board takes offsets only within the range it prints.
		assertEquals(147, run(oldBoard, "secret", "ipmi oem x10cfg ntp timezone +1500"));
		assertTrue(output.contains("Time Zone Range: -1200 ~ +1400"), output);
	}
}
