/*
 * Drives DeviceContext's static fields through Robolectric shadows. Network detection reads the
 * active NetworkInfo. Wi-Fi, LTE and HSPA are usable; an unknown mobile subtype gives "2G" but is
 * not usable; NR and a missing network give UNKNOWN. Machine ids prefer a set machineId, then a
 * name-based UUID of the Wi-Fi MAC, then a random UUID that is kept for later calls.
 */
package com.sylelor.sdk.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceContextTest {
	private ConnectivityManager connectivity;

	@Before
	public void setUp() {
		// DeviceContext reads system services through this static context, so it must be set
		// before any detection call.
		DeviceContext.context = RuntimeEnvironment.getApplication();
		connectivity = (ConnectivityManager) DeviceContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void assertNetwork(int type, int subtype, String networkType, boolean usable) {
		// Replaces the active network; detectNetworkType must run again before the static fields
		// reflect it.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
		DeviceContext.detectNetworkType();
		assertEquals(networkType, DeviceContext.networkType);
		assertEquals(usable, DeviceContext.isNetwork);
	}

	@Test
	public void networkTypeFollowsActiveNetwork() {
		assertNetwork(ConnectivityManager.TYPE_WIFI, 0, "wifi", true);
		assertNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "4G", true);
		assertNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "3G", true);
		assertNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "2G", false);
		assertNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, DeviceContext.UNKNOWN, false);

		shadowOf(connectivity).setActiveNetworkInfo(null);
		DeviceContext.detectNetworkType();
		assertEquals(DeviceContext.UNKNOWN, DeviceContext.networkType);
		assertFalse(DeviceContext.isNetwork);
	}

	@Test
	public void machineIdIsClientIdOrNameBasedUuidOfMacOrRandom() {
		// A non-empty machineId is returned as it is.
		DeviceContext.machineId = "m-1";
		assertEquals("m-1", DeviceContext.getMachineId());

		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("0a:b1:00:00:00:01");
		shadowOf((WifiManager) DeviceContext.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// Emptying machineId makes the next call derive an id again, this time from the shadowed
		// Wi-Fi MAC.
		DeviceContext.machineId = "";
		assertEquals("MacAddress", DeviceContext.getMachineIdType());
		assertEquals(UUID.nameUUIDFromBytes("0a:b1:00:00:00:01".getBytes()).toString(), DeviceContext.getMachineId());

		// no MAC, wlan0 or IMEI: a random id, the same on each later call
		shadowOf(wifiInfo).setMacAddress(null);
		DeviceContext.machineId = "";
		assertEquals("RandomUUID", DeviceContext.getMachineIdType());
		String random = DeviceContext.getMachineId();
		// This rules out an id hashed from the UNKNOWN text, which would be the same on every
		// device.
		assertNotEquals(UUID.nameUUIDFromBytes(DeviceContext.UNKNOWN.getBytes()).toString(), random);
		assertEquals(random, DeviceContext.getMachineId());
	}
}
