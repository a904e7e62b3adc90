/*
 * Reads device, network, app and telephony details from Android system services and Build fields,
 * as strings for event properties. Each string getter passes its value through normalizeResult, so
 * null or empty comes back as UNKNOWN. Most getters that query a service also catch exceptions and
 * fall back to UNKNOWN, while getLocation falls back to null. The static context must be set
 * before any getter that uses a system service or the package manager. detectNetworkType writes
 * its results into the static fields networkType and isNetwork instead of returning them.
 */
package com.sylelor.sdk.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DeviceContext {
	public static Context context;
	public static final String UNKNOWN = "unknown";
	/**
	 * Set by getMachineId only when it makes a random UUID; once set, getMachineId returns it as
	 * is.
	 */
	public static String machineId;
	public static String networkType;
	/**
	 * Written by detectNetworkType; true for wifi, WiMAX, 3G and 4G.
	 */
	public static Boolean isNetwork;

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private static LocationManager getLocationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Maps null, empty and the listed fixed address (compared ignoring case) to UNKNOWN; any other
	 * string passes through.
	 */
	private static String normalizeResult(String retString) {
		if (retString == null || retString.length() == 0 || "02:00:00:00:00:00".equalsIgnoreCase(retString)) {
			retString = UNKNOWN;
		}
		return retString;
	}

	/**
	 * Checks the same three sources in the same order as getMachineId, without looking at the
	 * stored machineId.
	 */
	static public String getMachineIdType() {
		String retString;
		if (!getMacAddress().equals(UNKNOWN)) {
			retString = "MacAddress";
		} else if (!getHardwareAddress().equals(UNKNOWN)) {
			retString = "HardwareAddress";
		} else if (!getIMEI().equals(UNKNOWN)) {
			retString = "IMEI";
		} else {
			retString = "RandomUUID";
		}
		return retString;
	}

	/**
	 * A known machineId is returned unchanged. Otherwise the first known value of MAC, wlan0
	 * hardware address and IMEI is turned into a name-based UUID, so the same source gives the
	 * same id on every call. If all three are unknown, a random UUID is made and kept as machineId,
	 * so later calls return it.
	 */
	static public String getMachineId() {
		String u = getClientMachineId();
		if (u.equals(UNKNOWN)) {
			u = getMacAddress();
			if (u.equals(UNKNOWN)) {
				u = getHardwareAddress();
				if (u.equals(UNKNOWN)) {
					u = getIMEI();
					if (u.equals(UNKNOWN)) {
						machineId = UUID.randomUUID().toString();
						return machineId;
					}
				}
			}
			u = UUID.nameUUIDFromBytes(u.getBytes()).toString();
			u = normalizeResult(u);
		}
		return u;
	}


	static public String getClientMachineId() {
		return normalizeResult(machineId);
	}

	static public String getMacAddress() {
		String retString;
		retString = UNKNOWN;
		try {
			WifiManager wm = getWifiManager();
			// A missing service or a throwing call gives UNKNOWN; a null or listed address is
			// mapped by normalizeResult.
			retString = wm.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	/**
	 * Looks only at the interface named wlan0 (any case) and writes its bytes as upper-case hex
	 * pairs joined by colons, e.g. bytes 0x0A and 0x1B give "0A:1B". If wlan0 has no hardware
	 * address the loop stops; with no wlan0 the result stays null and becomes UNKNOWN.
	 */
	static public String getHardwareAddress() {
		String retString;
		try {
			retString = null;
			String interfaceName = "wlan0";
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (!intf.getName().equalsIgnoreCase(interfaceName)) {
					continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac != null) {
					StringBuilder buf = new StringBuilder();
					for (byte aMac : mac)
						buf.append(String.format("%02X:", aMac));
					// Drops the trailing colon that the loop leaves.
					if (buf.length() > 0)
						buf.deleteCharAt(buf.length() - 1);
					retString = buf.toString();
					continue;
				}
				break;
			}
		} catch (Exception e) {
			return UNKNOWN;
		}
		retString = normalizeResult(retString);
		return retString;
	}

	static public String getIMEI() {
		String retString;
		retString = UNKNOWN;
		try {
			TelephonyManager tm = getTelephonyManager();
			// Any exception, such as a SecurityException, returns UNKNOWN.
			retString = tm.getDeviceId();
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	static public String getSerialId() {
		return normalizeResult(Build.SERIAL);
	}

	static public String getAndroidId() {
		String retString;
		retString = UNKNOWN;
		try {
			retString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	static public String getOSProduct() {
		return normalizeResult(Build.PRODUCT);
	}

	static public String getOSDevice() {
		return normalizeResult(Build.DEVICE);
	}

	static public String getOSVersion() {
		return normalizeResult(Build.VERSION.RELEASE);
	}

	static public String getDeviceMake() {
		return normalizeResult(Build.MANUFACTURER);
	}

	static public String getDeviceModel() {
		return normalizeResult(Build.MODEL);
	}

	static public String getDeviceLang() {
		return normalizeResult(Locale.getDefault().toString());
	}

	static public String getAppId() {
		return normalizeResult(context.getPackageName());
	}

	static public String getAppVersion() {
		String retString;
		retString = UNKNOWN;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			retString = info.versionName;
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	static public String getCarrier() {
		String retString;
		retString = UNKNOWN;
		try {
			TelephonyManager tm = getTelephonyManager();
			retString = tm.getNetworkOperatorName();
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	/**
	 * Prefers the SIM's two-letter ISO code, then the network's, both upper-cased, e.g. "us" gives
	 * "US". A network value that is not two letters is returned as is unless it is null or empty.
	 */
	static public String getSIMCountry() {
		String retString;
		retString = UNKNOWN;
		try {
			TelephonyManager tm = getTelephonyManager();
			String country = tm.getSimCountryIso();
			if (country != null && country.length() == 2) {
				retString = country.toUpperCase(Locale.US);
			} else {
				country = tm.getNetworkCountryIso();
				if (country != null && country.length() == 2) {
					retString = country.toUpperCase(Locale.US);
				} else {
					retString = country;
				}
			}
		} catch (Exception e) {
			return retString;
		}
		return normalizeResult(retString);
	}

	@SuppressWarnings({"MissingPermission"})
	public static Location getLocation() {
		Location location = null;
		try {
			LocationManager lm = getLocationManager();
			if (lm != null) {
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (location == null) {
					if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
			}
		} catch (Exception e) {
			location = null;
		}
		return location;
	}

	// Detects the active network type and whether it counts as usable
	public static void detectNetworkType() {
		// Reset first, so every failure path, including a null active network info that makes
		// getType throw, leaves unknown and false.
		networkType = UNKNOWN;
		isNetwork = false;
		try {
			ConnectivityManager cm = getConnectivityManager();
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Network types other than wifi, WiMAX and mobile keep the defaults.
			switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					networkType = "wifi";
					isNetwork = true;
					break;
				// 2G subtypes and NETWORK_TYPE_UNKNOWN count as not usable; a subtype not listed
				// leaves networkType unknown and isNetwork false.
				case ConnectivityManager.TYPE_MOBILE:
					switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							networkType = "2G";
							isNetwork = false;
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
							networkType = "3G";
							isNetwork = true;
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							networkType = "4G";
							isNetwork = true;
							break;
					}
					break;
			}
		} catch (Exception e) {
		}
	}
}
