package com.velvera.redfish.text;

import com.velvera.ipmi.IPMIException;
import com.velvera.redfish.RedfishHttpUtils;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The named time zone and automatic daylight saving of a BMC, read and written on its Redfish
 * Manager resource: TimeZoneName, and AutoDST in the Oem object. A board without one lacks the
 * property.
 */
public class NTPConfigurationHelper {

	private static final String MANAGER = "/redfish/v1/Managers/1";
	private static final String AUTO_DST = "/Oem/Velvera/AutoDST";

	private final Properties config;

	public NTPConfigurationHelper(Properties config) {
		this.config = config;
	}

	public boolean isTimeZoneNameSupported() {
		return getTimeZoneName() != null;
	}

	public boolean isAutoDstSupported() {
		try {
			return getManager().optQuery(AUTO_DST) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isAutoDstEnabled() throws IPMIException {
		try {
			return (Boolean) getManager().query(AUTO_DST);
		} catch (IOException | RuntimeException e) {
			throw new IPMIException("Cannot read automatic DST: " + e.getMessage());
		}
	}

	/**
	 * Answers 0 when done, 1 when the time zone has no daylight saving, 2 on failure.
	 */
	public int setAutoDstEnable(boolean enable) {
		try {
			if (ZoneId.of(getTimeZoneName()).getRules().nextTransition(Instant.now()) == null) {
				return 1;
			}
		} catch (RuntimeException e) {
			return 2;
		}
		JSONObject autoDst = new JSONObject().put("AutoDST", enable);
		return patch(new JSONObject().put("Oem", new JSONObject().put("Velvera", autoDst))) ? 0 : 2;
	}

	/** Null when the board has no named time zone or the read fails. */
	public String getTimeZoneName() {
		try {
			return getManager().optString("TimeZoneName", null);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean setTimeZoneName(String timeZoneName) {
		return patch(new JSONObject().put("TimeZoneName", timeZoneName));
	}

	private JSONObject getManager() throws IOException {
		return RedfishHttpUtils.get(config, MANAGER);
	}

	private boolean patch(JSONObject change) {
		try {
			RedfishHttpUtils.patch(config, MANAGER, change);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
