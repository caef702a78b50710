/*
 * Shows or sets whether automatic daylight saving time is on. If the NTP helper reports auto-DST
 * support, both read and write go through it. Otherwise the code reads the general NTP settings
 * block with an OEM web-setting command and uses its byte 6 as the flag. Writes on either path
 * check system lockdown first. statusCode is 0 on success, 149 on failure and 153 when x10cfg is
 * unsupported.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.redfish.text.NTPConfigurationHelper;

public class IPMIOEMNTPDaylightCommand extends IPMIX10OEMWebSettingAbstractCommand
{

	/**
	 * Selector for the general NTP settings block in getNTPDateTime and setNTPDateTime.
	 */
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
			// Matching is case-insensitive, and no argument means a read.
			if (!parameters[0].equalsIgnoreCase("yes") && !parameters[0].equalsIgnoreCase("no"))
			{
				MOut.get(this).println("Parameter error!");
				MOut.get(this).println("Usage: ipmi oem x10cfg ntp daylight [yes|no]");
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
		
		NTPConfigurationHelper helper = new NTPConfigurationHelper(super.getConfig());
		
		boolean isAutoDstSupported = helper.isAutoDstSupported();
		
		if(isAutoDstSupported){
			if(parameters == null){
			
				try {
					boolean isAutoDstEnable = helper.isAutoDstEnabled();
					MOut.get(this).println((isAutoDstEnable)?"Yes":"No");
					statusCode = 0;
				} catch (IPMIException ex) {
					MOut.get(this).println("Failed");
					statusCode = 149;
				}
			}else{

				if (checkIfSystemLockdown()) {
					return;
				}
				
				boolean autoDstState = parameters[0].equalsIgnoreCase("yes");
				// 0 means done and 1 means the current time zone has no automatic DST; any other
				// value is reported as a plain failure.
				int result = helper.setAutoDstEnable(autoDstState);										
				
				if(result == 0){
					MOut.get(this).println("Done");
					statusCode = 0;	
				}else if(result == 0x01){
					MOut.get(this).println("This timezone does not support auto DST");
					statusCode = 149;
				}else{
					MOut.get(this).println("Failed");
					statusCode = 149;
				}			

			}
		}else{
			
			IPMIOEMWebSettingCommand command = 
					new IPMIOEMWebSettingCommand(ipmiCMMOEMCommand.getIPMIInterface());			
						
			// The block is fetched before the read/write split because the write path changes one
			// byte of it and sends the whole block back. An exception from this call is not caught
			// and leaves runCommand.
			byte[] ntpData = command.getNTPDateTime(NTPSetting);
						
			if(parameters == null){	
				// Byte 6 must exist, so the block needs at least seven bytes; a shorter or null
				// reply prints its length (0 for null) and sets 149.
				if (ntpData != null && ntpData.length > 6) {
					boolean isAutoDstEnable = ntpData[6] == 0x01;
					MOut.get(this).println((isAutoDstEnable)?"Yes":"No");	
					statusCode = 0;
				} else {
					MOut.get(this).println("Unexpected response length: " + 
							((ntpData != null)? ntpData.length:0));
					statusCode = 149;
				}			
			}else{

				if (checkIfSystemLockdown()) {
					return;
				}
				
				if (ntpData != null && ntpData.length > 6) {
					// Only byte 6 changes; the rest of the block goes back as read, so the other
					// NTP settings keep their values.
					ntpData[6] = (parameters[0].equalsIgnoreCase("yes")) ? (byte) 0x01 : (byte) 0x00;
					command.setNTPDateTime(NTPSetting, ntpData);
					MOut.get(this).println("Done");
					statusCode = 0;
				} else {
					MOut.get(this).println("Unexpected response length: " + 
							((ntpData != null)? ntpData.length:0));
					statusCode = 149;
				}
			}
		}
	}
	
}
