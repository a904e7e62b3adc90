/*
 * Holds the device, application and member sections added to each built event. The constructor
 * fills device and application once from DeviceContext. After that only network_type is refreshed,
 * through updateMutableProps, and member gets account_id through updateAccountId. getSnapshot
 * returns the Utils.JSONClone result of the root map and leaves out member while it is empty.
 */
package com.sylelor.sdk.misc;

import android.location.Location;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GlobalProperties {
	private HashMap<String, Object> globalPropertiesMap;
	private HashMap<String, Object> device;
	private HashMap<String, Object> application;
	private HashMap<String, Object> member;

	/**
	 * DeviceContext.context must be set before construction, since most values come from system
	 * services.
	 */
	public GlobalProperties() {
		long st = System.currentTimeMillis();
		globalPropertiesMap = new HashMap<>();
		device = new HashMap<>();
		application = new HashMap<>();
		member = new HashMap<>();
		globalPropertiesMap.put("device", device);
		globalPropertiesMap.put("application", application);
		globalPropertiesMap.put("member", member);

		device.put("os_version", DeviceContext.getOSVersion());
		device.put("device_make", DeviceContext.getDeviceMake());
		device.put("device_model", DeviceContext.getDeviceModel());
		device.put("device_lang", DeviceContext.getDeviceLang());
		device.put("machine_id", DeviceContext.getMachineId());
		device.put("carrier", DeviceContext.getCarrier());
		// Longitude and latitude are added only if a last known location exists at construction;
		// they are not refreshed later.
		Location location = DeviceContext.getLocation();
		if (location != null) {
			device.put("longitude", location.getLongitude());
			device.put("latitude", location.getLatitude());
		}

		application.put("app_id", DeviceContext.getAppId());
		application.put("app_version", DeviceContext.getAppVersion());

		updateMutableProps();
		long et = System.currentTimeMillis();
		Utils.Log(Log.INFO, "GlobalProperties initialize time:" + (et - st));
	}

	public void updateMutableProps() {
		DeviceContext.detectNetworkType();
		device.put("network_type", DeviceContext.networkType);
	}

	public void updateAccountId(String accountId) {
		member.put("account_id", accountId);
	}

	public Map<String, Object> getSnapshot() {
		@SuppressWarnings("unchecked")
		Map<String, Object> cloneMap = new HashMap<>(globalPropertiesMap);
		if (member.size() == 0) {
			cloneMap.remove("member");
		}
		return (Map<String, Object>) Utils.JSONClone(cloneMap);
	}

}
