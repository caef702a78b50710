/*
 * Prints a table of NTP settings: state, time zone, primary and secondary servers, and the
 * daylight saving flag. It reads three blocks with an OEM web-setting command. For the time zone
 * name and the auto-DST state it uses the NTP helper when the helper reports support, and falls
 * back to fields in the general block otherwise. It takes no arguments and sets statusCode to 0
 * once the table is printed.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.redfish.text.NTPConfigurationHelper;

public class IPMIOEMNTPListCommand extends IPMIX10OEMWebSettingAbstractCommand
{

	/**
	 * Selectors passed to getNTPDateTime: the general settings block, then the primary and
	 * secondary server names.
	 */
	private static final byte NTPSetting = 0x0;
	private static final byte PrimaryNTP = 0x1;
	private static final byte SecondaryNTP = 0x2;

	/**
	 * Command entry.
	 */
	public void runCommand() throws Exception
	{
		
		if(!this.isX10CFGSupported()){
			MOut.get(this).println("This device is not supported");
			statusCode = 153;
			return;
		}
		
		if(checkIfSWProductKeyNotActivated()) return ;
		
		NTPConfigurationHelper helper = new NTPConfigurationHelper(super.getConfig());
		
		IPMIOEMWebSettingCommand command = 
				new IPMIOEMWebSettingCommand(ipmiCMMOEMCommand.getIPMIInterface());
		byte[] ntpData = command.getNTPDateTime(NTPSetting);
		byte[] primaryData = command.getNTPDateTime(PrimaryNTP);
		byte[] secondaryData = command.getNTPDateTime(SecondaryNTP);
		
		boolean isTimeZoneNameSupported = helper.isTimeZoneNameSupported();
		boolean isAutoDSTSupported = helper.isAutoDstSupported();
		
		String timeZone = null;
		String DSTState = null;
				
		// Byte 0 of the general block is the enable flag; any nonzero value reads as Enable.
		String ntpState = ntpData[0] == 0 ? "Disable" : "Enable";
		String primaryNTPServer = new String(primaryData);
		String secondaryNTPServer = new String(secondaryData);
		
		// Without time zone name support, characters 1 to 5 of the general block, just after the
		// state byte, are shown after "UTC ".
		if(isTimeZoneNameSupported){
			timeZone = helper.getTimeZoneName();
		}else{
			// A short response carries no time zone
			timeZone = (ntpData.length > 6)? "UTC " + new String(ntpData).substring(1, 6) : null;			
		}
		
		// Without helper auto-DST support, byte 6 of the general block is the flag; a block
		// shorter than seven bytes reads as No.
		boolean isAutoDSTEnabled = (isAutoDSTSupported)? 
				helper.isAutoDstEnabled() : ntpData.length > 6 && ntpData[6] == 0x01;
		DSTState = (isAutoDSTEnabled)? "Yes": "No";
		
		StringBuilder builder = new StringBuilder();
		// The label column widens to 25 so it fits the 25-character label "Auto Daylight Saving
		// Time".
		String formatPattern = "%-" + ((isAutoDSTSupported)? "25s":"20s") +
				" : %-60s" + "%n";
		builder.append(String.format(formatPattern, "NTP State", ntpState));
		builder.append(String.format(formatPattern, "Time Zone", timeZone));
		builder.append(String.format(formatPattern, "Primary NTP Server", 
				primaryNTPServer));
		builder.append(String.format(formatPattern, "Secondary NTP Server", 
				secondaryNTPServer));
		builder.append(String.format(formatPattern, 
				((isAutoDSTSupported)?"Auto ":"") + "Daylight Saving Time",
				DSTState));
		
		MOut.get(this).print(builder.toString());		
		
		statusCode = 0;
		
	}

}
