/*
 * Shows or sets whether NTP is enabled, using byte 0 of the general NTP settings block read
 * through an OEM web-setting command. A read prints Enable or Disable. A write checks system
 * lockdown, changes byte 0 and sends the whole block back, so the other settings stay as read.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;

public class IPMIOEMNTPStateCommand extends IPMIX10OEMWebSettingAbstractCommand
{

	private static final byte NTPSetting = 0x0;

	/**
	 * Checks options if legal.
	 * 
	 * @return true performs if check successfully.
	 */
	public boolean preValidate()
	{
		if (parameters != null)
		{
			if (!parameters[0].equalsIgnoreCase("enable") && !parameters[0].equalsIgnoreCase("disable"))
			{
				MOut.get(this).println("Parameter error!");
				MOut.get(this).println("Usage: ipmi oem x10cfg ntp state [enable|disable]");
				return false;
			}
		}
		return true;
	}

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
		
		IPMIOEMWebSettingCommand command = 
				new IPMIOEMWebSettingCommand(ipmiCMMOEMCommand.getIPMIInterface());
		
		byte[] ntpData = command.getNTPDateTime(NTPSetting);

		if (parameters == null) {
			MOut.get(this).println(ntpData[0] == 0 ? "Disable" : "Enable");
			statusCode = 0;
		} else {

			if (checkIfSystemLockdown())
				return;

			// Auto-DST support is decided from the block as read, before byte 0 changes, and it
			// picks which write command is used.
			boolean isAutoDSTSupport = command.isAutoDSTSupport(ntpData);

			if (parameters[0].equalsIgnoreCase("enable")) {
				ntpData[0] = 0x1;
			} else if (parameters[0].equalsIgnoreCase("disable")) {
				ntpData[0] = 0x0;
			}

			if (isAutoDSTSupport) {
				// Only this path catches a write error and reports 149; an IPMIException from
				// setNTPDateTime below leaves runCommand.
				try {
					command.setNewNTPSettings(ntpData);
					MOut.get(this).println("Done");
					statusCode = 0;
				} catch (IPMIException ex) {
					MOut.get(this).println("Failed");
					statusCode = 149;
				}
			} else {
				command.setNTPDateTime(NTPSetting, ntpData);
				MOut.get(this).println("Done");
				statusCode = 0;
			}

		}

	}
}
