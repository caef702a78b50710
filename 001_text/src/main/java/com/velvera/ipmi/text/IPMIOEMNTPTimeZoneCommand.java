/*
 * Reads or sets the controller's time zone through one of two paths chosen at run time. When the
 * configuration helper reports time-zone-name support, it prints the current name with its 1-based
 * position in a shared name list, or sets the name the user picks by that position. Otherwise it
 * reads the raw NTP date/time record and either prints bytes 1 to 5 as an offset such as +0800, or
 * overwrites those bytes with a validated offset and writes the whole record back. Status codes: 0
 * for success, 147 for bad input, 149 for a failed read or write, 153 for an unsupported device.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIOEMWebSettingCommand;
import com.velvera.redfish.text.NTPConfigurationHelper;

import java.util.ArrayList;

public class IPMIOEMNTPTimeZoneCommand extends IPMIX10OEMWebSettingAbstractCommand {

    // 0 is for NTP
    private static final byte NTPSetting = 0;

    @Override
    public void runCommand() throws Exception {
        if (!isX10CFGSupported()) {
            MOut.get(this).println("This device is not supported");
            this.statusCode = 153;
            return;
        }
        
        if (this.checkIfSWProductKeyNotActivated()) {
            return;
        }
        
        NTPConfigurationHelper helper = new NTPConfigurationHelper(super.getConfig());
        
        boolean isTimeZoneNameSupported = helper.isTimeZoneNameSupported();
        
        if (isTimeZoneNameSupported) {
            ArrayList<String> timeZoneNameList = IPMIOEMWebSettingCommand.getNTPTimeZoneNameArrayList();
            
            // A null parameter array means query mode; any non-null array means set mode, which
            // reads only parameters[0].
            if (this.parameters == null) {
                String timeZoneName = helper.getTimeZoneName();
                
                if (timeZoneName != null) {
                    // indexOf gives -1 when the device reports a name missing from the list, so
                    // the printed index is then 0; otherwise a name at list position 4 prints as
                    // index 5.
                    int index = timeZoneNameList.indexOf(timeZoneName) + 1;
                    
                    this.printTimeZoneNameFormat();
                    
                    MOut.get(this).println("----------------------");
                    MOut.get(this).println("Time Zone["+index+"]: " + timeZoneName);
                    this.statusCode = 0;
                } else {
                    this.statusCode = 149;
                    MOut.get(this).println("Failed");
                }
                
            } else {
                // The lockdown check guards only the set path, so queries still work while the
                // system is locked down.
                if (this.checkIfSystemLockdown()) {
                    return;
                }
                
                int index = 0;
                
                try {
                    index = Integer.parseInt(this.parameters[0]);
                } catch (NumberFormatException ex) {
                    this.statusCode = 147;
                    MOut.get(this).println("Invalid index");
                    return;
                }
                
                // Accepts 1 to size, the same 1-based numbering the query prints; 0 or anything
                // past the end gives 147 without any device call.
                if (1 <= index && index <= timeZoneNameList.size()) {
                    String timeZoneName = timeZoneNameList.get(index - 1);
                    
                    boolean result = helper.setTimeZoneName(timeZoneName);
                    
                    if (!result) {
                        this.statusCode = 149;
                        MOut.get(this).println("Failed");
                    } else {
                        MOut.get(this).println("Done");
                        this.statusCode = 0;
                    }
                    
                } else {
                    this.statusCode = 147;
                    MOut.get(this).println("Invalid index");
                }
            }
                
            
            
        } else {
            IPMIOEMWebSettingCommand command = new IPMIOEMWebSettingCommand(this.ipmiCMMOEMCommand.getIPMIInterface());
            // The record is fetched before branching because the set path edits it in place and
            // writes it back rather than building a new one.
            byte[] ntpData = command.getNTPDateTime(NTPSetting);
            
            if (this.parameters == null) {
                // Both bounds fall to 0 unless the record has at least 7 bytes, so null or short
                // data prints "Failed"; otherwise substring(1, 6) yields the five offset
                // characters.
                int beginIdx = ntpData != null && ntpData.length > 1 ? 1 : 0;
                int endIdx = ntpData != null && ntpData.length > 6 ? 6 : 0;

                if (beginIdx > 0 && endIdx > 0) {
                    MOut.get(this).println(new String(ntpData).substring(beginIdx, endIdx));
                    this.statusCode = 0;
                } else {
                    MOut.get(this).println("Failed");
                    this.statusCode = 149;
                }
            } else {
                if (this.checkIfSystemLockdown()) {
                    return;
                }

                if (!isNTPValidParams()) {
                    return;
                }

                // Byte 0 is treated as the NTP enable flag; the offset is written only when it
                // equals 1.
                if (ntpData == null || ntpData[0] != 1) {
                    MOut.get(this).println("Setting NTP timezone failed, because NTP status is disabled.");
                    this.statusCode = 149;
                } else {
                    // isNTPValidParams has already required at least three characters, so the
                    // padded argument always has the five bytes the copy needs.
                    if (ntpData.length > 5) {
                        // Overwrites bytes 1 to 5 with the first five bytes of the argument, with
                        // minutes 00 when only the hour is given, and keeps every other byte as it
                        // was read.
                        System.arraycopy((parameters[0] + "00").getBytes(), 0, ntpData, 1, 5);
                        command.setNTPDateTime(NTPSetting, ntpData);
                        MOut.get(this).println("Done");
                        this.statusCode = 0;
                    } else {
                        MOut.get(this).println("Setting NTP timezone failed, because unexpected response length");
                        this.statusCode = 149;
                    }
                }
            }
        }
    }
    
    /**
     * Checks only the sign and the two characters after it: "-" needs 01 to 12 and "+" needs 00 to
     * 14, so "-00" is rejected while "+00" passes. Characters after index 2 are not inspected. Any
     * exception, such as a string shorter than three characters or non-digits, is caught and
     * reported like any other invalid value, with status 147.
     */
    private boolean isNTPValidParams() {
        try{
            if(parameters[0].substring(0,1).equals("-")){
                if(Integer.parseInt(parameters[0].substring(1,3)) <= 12 &&
                        Integer.parseInt(parameters[0].substring(1,3)) >= 1){
                    return true;
                }else{
                    MOut.get(this).println("Parameter error!\n");
                    printTimeZoneFormat();
                    this.statusCode = 147;
                    return false;
                }
            }else if(parameters[0].substring(0,1).equals("+")){
                if(Integer.parseInt(parameters[0].substring(1,3)) <= 14 && 
                        Integer.parseInt(parameters[0].substring(1,3)) >= 0){
                    return true;
                }else{
                    MOut.get(this).println("Parameter error!\n");
                    printTimeZoneFormat();
                    this.statusCode = 147;
                    return false;
                }
            }else{
                MOut.get(this).println("Parameter error!\n");
                printTimeZoneFormat();
                this.statusCode = 147;
                return false;
            }
        }catch(Exception ex){
            MOut.get(this).println("Parameter error!\n");
            printTimeZoneFormat();
            this.statusCode = 147;
            return false;
        }
    }

    /**
     * Prints the full list of time-zone names before the current value, so the user can see which
     * index to pass when setting. The shared helper formats it with right-aligned columns of width
     * 3 and 11 and a left-aligned column of width 55.
     */
    private void printTimeZoneNameFormat() throws IPMIException {
        String formatPattern = "%3s %11s %-55s" + System.lineSeparator();
        MOut.get(this).print(IPMIOEMWebSettingCommand.getNTPTimeZoneNameList(formatPattern));
    }

    /**
     * The printed range matches the sign bounds enforced in isNTPValidParams.
     */
    void printTimeZoneFormat() {
        MOut.get(this).println("Time Zone Range: -1200 ~ +1400");
    }
}
