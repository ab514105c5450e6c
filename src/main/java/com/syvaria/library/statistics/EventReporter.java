/*
 * Buffers usage events as JSON objects and posts them in batches to a report URL. getInstance
 * lazily makes the one shared instance, and createInstance fills in the app id, URL, data version
 * and runtime-info callback on it, so events written earlier are kept and leave with the first
 * report after that. writeEvent and endTrack append to the buffer. tryReportNow moves a snapshot
 * of it to a background thread, which puts the batch back at the front if the POST fails.
 */
package com.syvaria.library.statistics;

import android.content.Context;
import android.util.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records usage events with their params and sends them to the report URL given to createInstance.
 * getInstance works before createInstance: events are then only recorded until a URL is set.
 */
public class EventReporter {
    /**
     * Queried again on every send; each pair becomes a request header named by first with value
     * second.
     */
    public interface IReportCallback {
        List<Pair<String, String>> getRuntimeInfos();
    }

    /** How the runtime infos travel: as request headers, on Wi-Fi and on mobile networks alike. */
    public enum EventReportPolicy {
        REPORT_HEADERS_WHEN_NON_WIFI
    }

    private static EventReporter sInstance;

    private String mAid;
    private String mReportUrl;
    private String mDataVersion;
    private IReportCallback mCallback;
    /**
     * Guarded by locking on the list itself; events wait here in write order until a send
     * succeeds.
     */
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    /**
     * The last endTrack time per event name, guarded by locking on the map.
     */
    private final Map<String, Long> mTrackStarts = new HashMap<String, Long>();
    /**
     * The base time for an event's first endTrack.
     */
    private final long mCreateTime = System.currentTimeMillis();

    public static synchronized EventReporter getInstance() {
        if (sInstance == null) sInstance = new EventReporter();
        return sInstance;
    }

    /**
     * Fills in the existing shared instance instead of replacing it, so events recorded before
     * this call are kept.
     */
    public static synchronized void createInstance(Context context, String aid, String reportUrl, String dataVersion,
            IReportCallback callback, EventReportPolicy policy) {
        EventReporter reporter = getInstance();
        reporter.mAid = aid;
        reporter.mReportUrl = reportUrl;
        reporter.mDataVersion = dataVersion;
        reporter.mCallback = callback;
    }

    public void writeEvent(String event, String value, Map<String, String> params) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("event", event);
            // A null value is stored as an empty string, so every event carries a value key.
            obj.put("value", value == null ? "" : value);
            obj.put("time", System.currentTimeMillis());
            if (params != null) obj.put("params", new JSONObject(params));
        } catch (JSONException e) {
            return;
        }
        synchronized (mEvents) {
            mEvents.add(obj);
        }
    }

    /** Records the time since the last endTrack of this event (or since start) as its value. */
    public void endTrack(String event) {
        long now = System.currentTimeMillis();
        Long start;
        synchronized (mTrackStarts) {
            // put returns the previous time: created at 1000 and ended at 4000 records "3000";
            // ending again at 4500 records "500".
            start = mTrackStarts.put(event, now);
        }
        writeEvent(event, String.valueOf(now - (start == null ? mCreateTime : start)), null);
    }

    /** Sends the recorded events now; they stay recorded when no URL is set or the send fails. */
    public void tryReportNow() {
        final List<JSONObject> batch;
        synchronized (mEvents) {
            if (mReportUrl == null || mEvents.isEmpty()) return;
            // Copying and removing under the same lock keeps events written during the send in
            // mEvents, so none is sent twice or lost.
            batch = new ArrayList<JSONObject>(mEvents);
            mEvents.removeAll(batch);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed batch goes back at index 0, ahead of events written meanwhile, keeping
                // the write order.
                if (!send(batch)) {
                    synchronized (mEvents) {
                        mEvents.addAll(0, batch);
                    }
                }
            }
        }, "event-report").start();
    }

    private boolean send(List<JSONObject> batch) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            // Missing ids are sent as empty strings, so the body keys are always present.
            body.put("aid", mAid == null ? "" : mAid);
            body.put("data_version", mDataVersion == null ? "" : mDataVersion);
            body.put("events", new JSONArray(batch));
            conn = (HttpURLConnection) new URL(mReportUrl).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (mCallback != null) {
                List<Pair<String, String>> infos = mCallback.getRuntimeInfos();
                if (infos != null) {
                    for (Pair<String, String> info : infos) conn.setRequestProperty(info.first, info.second);
                }
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Only a 2xx status counts as delivered: 204 / 100 is 2, while 301 gives 3 and the
            // batch is kept.
            return conn.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            // Any exception, such as a bad URL or a timeout, counts as a failed send.
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
