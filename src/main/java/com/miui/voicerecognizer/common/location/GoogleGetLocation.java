/*
 * Builds a JSON location request from the serving cell tower or, failing that, from Wi-Fi data,
 * posts it to a fixed URL through a caller-supplied helper, and parses a latitude and longitude
 * from the reply. getLocation() tries the cell request first and builds a fresh Wi-Fi request only
 * when the cell request could not be built or its reply did not parse. Inside the inner builder,
 * one CellInfo subclass (GSM, CDMA or Wi-Fi) is chosen and writes its own fields into the common
 * body that create() prepares. The builder reads the outer TelephonyManager and Context, and the
 * GSM and CDMA entries read the builder's mcc when the request is filled.
 */
package com.miui.voicerecognizer.common.location;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleGetLocation {
    private static final String GOOGLE_URL = "http://www.google.com/loc/json";
    private static final String LOGTAG = "GoogleLocationRequestBuilder";
    public final String NAME = "www.google.com/loc/json";
    private Context mContext = null;
    private TelephonyManager mTeleMgr;

    public GoogleGetLocation(Context context) {
        this.mContext = context;
        this.mTeleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Parses the first three characters of the operator string, so "46001" gives 460. A null
     * operator, one shorter than three characters, or one that is not numeric falls back to 460.
     */
    protected int getMccFromOperator(String operator) {
        if (operator == null || operator.length() < 3) {
            return 460;
        }
        try {
            return Integer.valueOf(operator.substring(0, 3)).intValue();
        } catch (NumberFormatException e) {
            return 460;
        }
    }

    /**
     * Parses characters 3 and 4, so "46001" gives 1 from "01". Anything shorter than five
     * characters or not numeric gives 0.
     */
    protected int getMncFromOperator(String operator) {
        if (operator == null || operator.length() < 5) {
            return 0;
        }
        try {
            return Integer.valueOf(operator.substring(3, 5)).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A malformed reply, a missing "location" object or a value of the wrong type throws inside
     * the try, is logged, and makes the method return null. A successful parse yields a Location
     * whose provider is NAME.
     */
    protected Location parseLocation(String result) {
        Location location = null;
        try {
            Log.d(LOGTAG, "Location, google result: " + result);
            JSONObject jsonObject = new JSONObject(result);
            JSONObject loc = (JSONObject) jsonObject.get("location");
            double latitude = loc.getDouble("latitude");
            double longitude = loc.getDouble("longitude");
            location = new Location(NAME);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        } catch (Exception e) {
            Log.e(LOGTAG, e.toString());
        }
        return location;
    }

    /**
     * Reaching the final return means the cell request was not built or did not parse and no Wi-Fi
     * request was built, so it returns null. The Wi-Fi reply is returned as parsed, which may also
     * be null.
     */
    public Location getLocation(GeocodeLocationHelperInterface helper) {
        Location location = null;
        JSONObject request = new GoogleLocationRequestBuilder().createWithNetwork();
        if (request != null) {
            String result = helper.downloadHttpPostAsString(GOOGLE_URL, request.toString());
            location = parseLocation(result);
            if (location != null) {
                return location;
            }
        }
        JSONObject wifiRequest = new GoogleLocationRequestBuilder().createWithWifi();
        if (wifiRequest != null) {
            return parseLocation(helper.downloadHttpPostAsString(GOOGLE_URL, wifiRequest.toString()));
        }
        return location;
    }

    /**
     * A new builder is made for each request, so cell starts out null and nothing carries over
     * between the cell and Wi-Fi attempts.
     */
    class GoogleLocationRequestBuilder {
        private static final String LOGTAG = "GoogleLocationRequestBuilder";
        /**
         * Tower data picked by createWithNetwork() or createWithWifi(); create() produces no
         * request while this is null.
         */
        private CellInfo cell = null;
        /**
         * Home country code written by create() and read by the GSM and CDMA entries when they are
         * filled.
         */
        private int mcc;
        private int type;
        private List<WifiTowerInfo> wifiList = new ArrayList();

        GoogleLocationRequestBuilder() {
        }

        public JSONObject createWithNetwork() {
            this.type = mTeleMgr.getPhoneType();
            String operator = mTeleMgr.getNetworkOperator();
            // Each branch casts the cell location to its own type. Any other type leaves cell null.
            if (this.type == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) mTeleMgr.getCellLocation();
                if (location != null) {
                    GSMInfo gsmInfo = new GSMInfo();
                    gsmInfo.cid = location.getCid();
                    gsmInfo.lac = location.getLac();
                    gsmInfo.mnc = getMncFromOperator(operator);
                    this.cell = gsmInfo;
                    Log.d(LOGTAG, "Location, gsm, cid = " + gsmInfo.cid + ", lac = " + gsmInfo.lac + ", mnc = " + gsmInfo.mnc);
                }
            } else if (this.type == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) mTeleMgr.getCellLocation();
                if (location != null) {
                    CDMAInfo cdmaInfo = new CDMAInfo();
                    cdmaInfo.bid = location.getBaseStationId();
                    cdmaInfo.nid = location.getNetworkId();
                    cdmaInfo.sid = location.getSystemId();
                    if (cdmaInfo.isValidCellInfo()) {
                        this.cell = cdmaInfo;
                    }
                    Log.d(LOGTAG, "Location, cdma, bid = " + cdmaInfo.bid + ", nid = " + cdmaInfo.nid + ", sid = " + cdmaInfo.sid);
                    Log.d(LOGTAG, "Location, cdma, latitude = " + location.getBaseStationLatitude() + ", longitude = " + location.getBaseStationLongitude());
                }
            }
            // The mcc is set only when a tower was found; otherwise create() returns null without
            // using it.
            if (this.cell != null) {
                this.mcc = getMccFromOperator(operator);
            }
            return create();
        }

        public JSONObject createWithWifi() {
            this.type = mTeleMgr.getPhoneType();
            // Unlike the cell path, the country code is set before any Wi-Fi data is known.
            this.mcc = getMccFromOperator(mTeleMgr.getNetworkOperator());
            this.wifiList.clear();
            JSONObject request = null;
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // With Wi-Fi disabled this returns null without calling create(), so no request is
            // logged or built.
            if (wifiMgr.isWifiEnabled()) {
                List<ScanResult> scanResults = wifiMgr.getScanResults();
                // One entry collects both the scan results and the connected network. cell is set
                // if either is present, and if neither is, create() logs and returns null.
                WifiTowerInfo wifiTowerInfo = new WifiTowerInfo();
                if (scanResults != null && scanResults.size() > 0) {
                    wifiTowerInfo.setWifiScanList(scanResults);
                    this.cell = wifiTowerInfo;
                }
                WifiInfo wifiConnectInfo = wifiMgr.getConnectionInfo();
                if (wifiConnectInfo != null) {
                    wifiTowerInfo.setConnectWifiInfo(wifiConnectInfo);
                    this.cell = wifiTowerInfo;
                }
                request = create();
            }
            return request;
        }

        /**
         * Adds the fixed header fields shared by both request kinds and then lets the chosen tower
         * type add its own array. A JSONException is logged and gives null.
         */
        private JSONObject create() {
            if (this.cell != null) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("version", "1.1.0");
                    obj.put("host", "maps.google.com");
                    obj.put("home_mobile_country_code", this.mcc);
                    obj.put("request_address", "true");
                    obj.put("address_language", "zh_CN");
                    this.cell.fillRequest(obj);
                    return obj;
                } catch (JSONException e) {
                    Log.e(LOGTAG, e.toString());
                }
            } else {
                Log.d(LOGTAG, "Location, unknown phone type, no request be made");
            }
            return null;
        }

        private abstract class CellInfo {
            public abstract void fillRequest(JSONObject json) throws JSONException;

            private CellInfo() {
            }
        }

        private class GSMInfo extends CellInfo {
            int cid;
            int lac;
            int mnc;

            private GSMInfo() {
                super();
            }

            public void fillRequest(JSONObject json) throws JSONException {
                json.put("radio_type", "gsm");
                JSONArray towerArray = new JSONArray();
                JSONObject towerJson = new JSONObject();
                towerJson.put("cell_id", this.cid);
                towerJson.put("location_area_code", this.lac);
                towerJson.put("mobile_country_code", mcc);
                towerJson.put("mobile_network_code", this.mnc);
                towerJson.put("age", 0);
                towerArray.put(towerJson);
                json.put("cell_towers", towerArray);
            }
        }

        private class CDMAInfo extends CellInfo {
            int bid;
            int nid;
            int sid;

            private CDMAInfo() {
                super();
            }

            public void fillRequest(JSONObject json) throws JSONException {
                json.put("radio_type", "cdma");
                JSONArray towerArray = new JSONArray();
                JSONObject towerJson = new JSONObject();
                towerJson.put("cell_id", this.bid);
                // The CDMA ids go into the GSM-shaped keys: bid as cell_id, nid as
                // location_area_code and sid as mobile_network_code.
                towerJson.put("location_area_code", this.nid);
                towerJson.put("mobile_country_code", mcc);
                towerJson.put("mobile_network_code", this.sid);
                towerJson.put("age", 0);
                towerArray.put(towerJson);
                json.put("cell_towers", towerArray);
            }

            /**
             * A reading with any of the three ids equal to 0 is rejected, and createWithNetwork()
             * then leaves cell null.
             */
            public boolean isValidCellInfo() {
                if (this.bid == 0 || this.nid == 0 || this.sid == 0) {
                    return false;
                }
                return true;
            }
        }

        private class WifiTowerInfo extends CellInfo {
            /**
             * Pairs of BSSID and signal level, the scan results first and then the connected
             * network.
             */
            List<Pair<String, Integer>> mTowerInfo;

            private WifiTowerInfo() {
                super();
                this.mTowerInfo = new ArrayList();
            }

            public void setWifiScanList(List<ScanResult> scanResults) {
                for (ScanResult result : scanResults) {
                    this.mTowerInfo.add(new Pair(result.BSSID, Integer.valueOf(result.level)));
                }
            }

            public void setConnectWifiInfo(WifiInfo wifiInfo) {
                this.mTowerInfo.add(new Pair(wifiInfo.getBSSID(), Integer.valueOf(wifiInfo.getRssi())));
            }

            /**
             * Each pair becomes one wifi_towers entry with age 0. An empty list still writes an
             * empty array.
             */
            public void fillRequest(JSONObject json) throws JSONException {
                JSONArray towerArray = new JSONArray();
                for (Pair<String, Integer> wifi : this.mTowerInfo) {
                    JSONObject towerJson = new JSONObject();
                    towerJson.put("mac_address", wifi.first);
                    towerJson.put("signal_strength", wifi.second);
                    towerJson.put("age", 0);
                    towerArray.put(towerJson);
                }
                json.put("wifi_towers", towerArray);
                Log.d(LOGTAG, "Location, wifiTowerInfo is: " + json.toString());
            }
        }
    }
}
