/*
 * Reads or sets the BMC's LAN interface mode through AMI OEM IPMI commands. preValidate turns the
 * first argument into a code in commandArgs: 0 to 8 for a set, GET_LAN_MODE with no arguments, and
 * -2 for anything else. runCommand first reads the device's capability mask, then dispatches on
 * that code to getLANMode, setLANMode or errorHandle. Their return becomes statusCode: 0 for
 * success, 147 for bad input, 149 for device errors and 153 for an unsupported mode. printUsage
 * lists the settable modes, filtered by the same mask.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIAMIOEMCommand;
import com.velvera.ipmi.IPMIException;

public class IPMIOEMLANInterfaceCommand extends SuperBladeCommand {

	/**
	 * Marker for a query; as a byte it is -1, outside the 0 to 8 mode range.
	 */
	public static final byte GET_LAN_MODE = (byte) 0xFF;
	/**
	 * Each mode code is also the bit number of that mode in the capability mask.
	 */
	public static final byte DEDICATED = 0x0;
	public static final byte SHARE = 0x1;
	public static final byte FAILOVER = 0x2;
	public static final byte SHARE_AIOM = 0x3;
	public static final byte SHARE_AOC = 0x4;
	public static final byte FAILOVER_AIOM = 0x5;
	public static final byte FAILOVER_AOC = 0x6;
	public static final byte SHARE_ONBOARD = 0x7;
	public static final byte FAILOVER_ONBOARD = 0x8;

	private byte commandArgs;

	public boolean preValidate() {
		// GET_LAN_MODE - 1 is -2 as a byte, a value no case handles, so an unmatched argument such
		// as "9" or "x" falls through to errorHandle.
		commandArgs = GET_LAN_MODE - 1;
		if (parameters != null) {
			if (parameters[0].equalsIgnoreCase("0")) {
				commandArgs = DEDICATED;
			} else if (parameters[0].equalsIgnoreCase("1")) {
				commandArgs = SHARE;
			} else if (parameters[0].equalsIgnoreCase("2")) {
				commandArgs = FAILOVER;
			} else if (parameters[0].equalsIgnoreCase("3")) {
				commandArgs = SHARE_AIOM;
			} else if (parameters[0].equalsIgnoreCase("4")) {
				commandArgs = SHARE_AOC;
			} else if (parameters[0].equalsIgnoreCase("5")) {
				commandArgs = FAILOVER_AIOM;
			} else if (parameters[0].equalsIgnoreCase("6")) {
				commandArgs = FAILOVER_AOC;
			} else if (parameters[0].equalsIgnoreCase("7")) {
				commandArgs = SHARE_ONBOARD;
			} else if (parameters[0].equalsIgnoreCase("8")) {
				commandArgs = FAILOVER_ONBOARD;
			}
		} else {
			commandArgs = GET_LAN_MODE;
		}

		return true;
	}

	public void runCommand() throws Exception {

		IPMIAMIOEMCommand ipmiAMIOEMCommand = new IPMIAMIOEMCommand(
				ipmiCMMOEMCommand.getIPMIInterface());

		// A null mask from a failed read becomes 0, which setLANMode treats as no restriction.
		byte[] supportedMaskBytes = this.getLANModeMask(ipmiAMIOEMCommand);
		int supportedMask = this.getIntegerMask(supportedMaskBytes);

		int returnCode;
		switch (this.commandArgs) {

		case GET_LAN_MODE:
			returnCode = this.getLANMode(ipmiAMIOEMCommand, supportedMask);
			break;
		case DEDICATED:
		case SHARE:
		case FAILOVER:
		case SHARE_AIOM:
		case SHARE_AOC:
		case FAILOVER_AIOM:
		case FAILOVER_AOC:
		case SHARE_ONBOARD:
		case FAILOVER_ONBOARD:
			returnCode = this.setLANMode(ipmiAMIOEMCommand, supportedMask);
			break;
		default:
			returnCode = this.errorHandle(supportedMask);
			break;
		}

		statusCode = returnCode;
	}

	/**
	 * A failed capability read yields null instead of an error, so reads and sets still run
	 * without a mask.
	 */
	private byte[] getLANModeMask(IPMIAMIOEMCommand amiOEMCmd) {
		try {
			return amiOEMCmd.getLANModeCap();
		} catch (IPMIException e) {
			return null;
		}
	}

	/**
	 * Prints the current mode and the settable modes; an IPMIException from the read is printed
	 * and turned into 149.
	 */
	private int getLANMode(IPMIAMIOEMCommand amiCmd, int mask)
			throws IPMIException {
		try {
			byte currentLANMode = amiCmd.getLANMode();
			printUsage(currentLANMode, mask);
			return 0;
		} catch (IPMIException e) {
			MOut.get(this).println(e.getMessage());
			return 149;
		}
	}

	private int setLANMode(IPMIAMIOEMCommand amiCmd, int mask)
			throws IPMIException {

		try {
			// A zero mask skips this check; otherwise the mode's bit must be set. For example,
			// mask 0x07 with mode 3 gives 0x08 & 0x07 = 0, so it prints the current mode and
			// returns 153 without writing.
			if (mask != 0 && (mask & (0x1 << commandArgs)) == 0) {
				MOut.get(this).println("This mode is not supported\n");
				this.getLANMode(amiCmd, mask);
				return 153;
			}
			amiCmd.setLANMode(commandArgs);
			MOut.get(this).println("done");
			return 0;

		} catch (IPMIException e) {
			MOut.get(this).println(e.getMessage());
			return 149;
		}
	}

	/**
	 * Combines the first two capability bytes, low byte first, e.g. {0x07, 0x01} gives 0x107,
	 * meaning modes 0, 1, 2 and 8. Null yields 0, and a single byte uses only the low eight bits.
	 */
	private int getIntegerMask(byte[] supportedMaskBytes) {

		int supportedMask = 0;

		if (supportedMaskBytes != null) {
			supportedMask = supportedMaskBytes[0] & 0xFF;

			if (supportedMaskBytes.length > 1)
				supportedMask = supportedMask
						| (supportedMaskBytes[1] << 8);
		}

		return supportedMask;
	}

	private int errorHandle(int mask) {
		MOut.get(this).println("Invalid parameters");
		// GET_LAN_MODE matches no mode case in printUsage, so only the list is printed, with no
		// current-mode line.
		printUsage(GET_LAN_MODE, mask);
		return 147;

	}

	private void printUsage(byte currentMode, int supportedMask) {
		switch (currentMode) {
		case DEDICATED:
			MOut.get(this).println("Current LAN interface is [ Dedicated ]");
			break;
		case SHARE:
			MOut.get(this).println("Current LAN interface is [ Shared ]");
			break;
		case FAILOVER:
			MOut.get(this).println("Current LAN interface is [ Failover ]");
			break;
		case SHARE_AIOM:
			MOut.get(this).println("Current LAN interface is [ Share-AIOM ]");
			break;
		case SHARE_AOC:
			MOut.get(this).println("Current LAN interface is [ Share-AOC ]");
			break;
		case FAILOVER_AIOM:
			MOut.get(this).println("Current LAN interface is [ Failover-AIOM ]");
			break;
		case FAILOVER_AOC:
			MOut.get(this).println("Current LAN interface is [ Failover-AOC ]");
			break;
		case SHARE_ONBOARD:
			MOut.get(this).println("Current LAN interface is [ Share-Onboard ]");
			break;
		case FAILOVER_ONBOARD:
			MOut.get(this)
					.println("Current LAN interface is [ Failover-Onboard ]");
			break;
		default:
			break;
		}

		MOut.get(this).println(
				"\n" + (supportedMask != 0? "Supported parameter ": "Parameter ") + "for setting:");

		// Modes 0 to 2 are listed when the mask is 0; modes 3 to 8 appear only when their bit is
		// set.
		if (supportedMask == 0 || (supportedMask & (0x1 << DEDICATED)) != 0)
			MOut.get(this).println("0:Dedicated");

		if (supportedMask == 0 || (supportedMask & (0x1 << SHARE)) != 0)
			MOut.get(this).println("1:Shared");

		if (supportedMask == 0 || (supportedMask & (0x1 << FAILOVER)) != 0)
			MOut.get(this).println("2:Failover");

		if ((supportedMask & (0x1 << SHARE_AIOM)) != 0)
			MOut.get(this).println("3:Share-AIOM");

		if ((supportedMask & (0x1 << SHARE_AOC)) != 0)
			MOut.get(this).println("4:Share-AOC");

		if ((supportedMask & (0x1 << FAILOVER_AIOM)) != 0)
			MOut.get(this).println("5:Failover-AIOM");

		if ((supportedMask & (0x1 << FAILOVER_AOC)) != 0)
			MOut.get(this).println("6:Failover-AOC");

		if ((supportedMask & (0x1 << SHARE_ONBOARD)) != 0)
			MOut.get(this).println("7:Share-Onboard");

		if ((supportedMask & (0x1 << FAILOVER_ONBOARD)) != 0)
			MOut.get(this).println("8:Failover-Onboard");
	}
}
