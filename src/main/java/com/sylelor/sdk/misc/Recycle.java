/*
 * Groups inner classes with few or no members, plus a handful of helpers that read device details.
 * Most inner classes declare only fields or nothing at all. The helpers in the inner
 * GlobalProperties read system services through the outer mContext field and log through the outer
 * Log method, whose body is empty.
 */
package com.sylelor.sdk.misc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Recycle {
    public static final boolean DEBUG_LOG = false;
    private Context mContext;

    public static void Log(int priority, String msg) {
    }

    class DataFileIO {
    }

    class DataEventQueue {
    }

	class DataUsageService {
		public static final int ForeGround = 100;
		public static final int BackGround = 400;
		private List<Integer> runningApps = new ArrayList<Integer>();
	}

    class DataClient {

        class GameRecord {
            private Map<String, Object> gameRecordEvent = new HashMap<String, Object>();
            private Map<String, Object> tempRecord = new HashMap<String, Object>();
            private boolean status = false;
            boolean inGame = false;

            void gameStart(String roomJson) {
            }

            /**
             * Narrows with Long.intValue, keeping the low 32 bits, so 4,294,967,297 becomes 1;
             * null stays null.
             */
            private Integer convertToInteger(Long longValue) {
                Integer intValue = null;
                if (longValue != null) {
                    intValue = longValue.intValue();
                }
                return intValue;
            }
        }

        class GlobalProperties {
            HashMap<String, Object> globalPropertiesMap = new HashMap<String, Object>();
            HashMap<String, Object> device = new HashMap<String, Object>();
            HashMap<String, Object> application = new HashMap<String, Object>();
            HashMap<String, Object> member = new HashMap<String, Object>();
            Location location = null;
            long midCrc32;
            String machineID;

            /**
             * Clones member before adding account_id, so a map still held elsewhere under the old
             * reference is left unchanged. The new map is then stored in globalPropertiesMap, and
             * any exception is swallowed.
             */
            public void setPropertiesOnLogin(String loginId) {
                try {
                    member = (HashMap<String, Object>) member.clone();
                    member.put("account_id", loginId);
                    globalPropertiesMap.put("member", member);
                } catch (Exception e) {
                }
            }


            /**
             * Joins manufacturer, model and release with spaces and URL-encodes the result, so
             * each space becomes '+'.
             */
            private String getDeviceInfo() {
                String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
                return URLEncoder.encode(deviceInfo);
            }

            /**
             * A null operator name becomes "NotFound"; an exception from the service lookup
             * reaches the caller, since nothing here catches it.
             */
            private String getCarrier() {
                TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = manager.getNetworkOperatorName();
                if (carrierName == null) {
                    carrierName = "NotFound";
                }

                return carrierName.toString();
            }

            /**
             * Returns the SIM's two-letter ISO code upper-cased, then, only on non-CDMA phones,
             * the network's; otherwise, or on any exception, null.
             */
            String getSIMCountry() {
                try {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                    // try to get country code from SIM
                    String simCountry = tm.getSimCountryIso();
                    if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                        return simCountry.toUpperCase(Locale.US);
                    } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                        String networkCountry = tm.getNetworkCountryIso();
                        if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                            return networkCountry.toUpperCase(Locale.US);
                        }
                    }
                } catch (Exception e) {
                }
                return null;
            }


            @SuppressWarnings({"MissingPermission"})
            private Location getLocation() {

                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                Location location = null;
                String provider = LocationManager.NETWORK_PROVIDER;
                Log(3, "locationManager  :　" + locationManager);

                if (locationManager != null) {
                    boolean gpsIsEnabled = false;
                    boolean networkIsEnabled = false;

                    try {
                        gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }

                    try {
                        networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }

                    if (gpsIsEnabled || networkIsEnabled) {
                        provider = networkIsEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                        location = locationManager.getLastKnownLocation(provider);
                    }
                }
                Log(3, "Provider  :　" + provider);
                Log(3, "location : " + location);
                return location;
            }

        }

        class Scene {
            private Map<String, Object> sceneEvent = new HashMap<String, Object>();
            private Map<String, Object> tempScene = new HashMap<String, Object>();
        }

        class Session {
        }

    }

    class DataUtils {

    }
    
}
