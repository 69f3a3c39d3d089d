/*
 * Holds the waybill reporting state shared by the JS calls, OnceLocationActivity and SendService.
 * preRun stores the parameters and starts SendService; start, pause, restart and stop each report
 * one event, and SendService reports periodic track events through the same report method. Each
 * report builds its body on the calling thread, sends it on a new thread and posts the outcome to
 * the main looper. paused and reportDTO are static and last across calls until driverLogout resets
 * them.
 */
package com.oblazo.wlhy.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.GybNativeModule;
import com.oblazo.wlhy.assistant.AliveService;
import com.oblazo.wlhy.model.ReportDTO;
import com.oblazo.wlhy.util.LocationUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 运单定位上报：每次调用把参数、事件和当前位置 POST 到 notifyUrl，结果以 Event_LocationResult 通知JS
 */
public class LocationApi {

    private static final String TAG = "[gyb].location";

    /**
     * Module that receives Event_LocationResult; while null, results reach only the callback.
     */
    private static GybNativeModule nativeHandle;
    /**
     * Set by preRun and cleared by driverLogout; without it every report fails with an error
     * result.
     */
    private static ReportDTO reportDTO;
    /**
     * 暂停时 SendService 不做周期上报
     */
    static boolean paused = false;

    public static void setNativeHandle(GybNativeModule module) {
        nativeHandle = module;
    }

    static ReportDTO getReportDTO() {
        return reportDTO;
    }

    public static void preRun(Context context, ReportDTO dto) {
        reportDTO = dto;
        context.startService(new Intent(context, SendService.class));
    }

    /**
     * The service is started only when the report went out, that is once preRun has set the
     * parameters.
     */
    public static void start(Context context, JSONObject data, UniJSCallback callback) {
        paused = false;
        if (report(context, "start", data, callback)) {
            context.startService(new Intent(context, SendService.class));
        }
    }

    public static void pause(Context context, JSONObject data) {
        paused = true;
        report(context, "pause", data, null);
    }

    public static void restart(Context context, JSONObject data) {
        paused = false;
        report(context, "restart", data, null);
    }

    public static void stop(Context context, JSONObject data) {
        // The report thread keeps its own reference to the parameters, so stopping the service
        // right away doesn't cut it short.
        report(context, "stop", data, null);
        stopService();
    }

    /**
     * No event is reported on logout; the service stops, and the next start needs preRun again.
     */
    public static void driverLogout() {
        stopService();
        reportDTO = null;
        paused = false;
    }

    private static void stopService() {
        AliveService service = SendService.getInstance();
        if (service instanceof SendService) {
            service.stop();
        }
    }

    /**
     * 在子线程上报，结果回到主线程通知JS；还没有运单参数时直接报错，不上报
     *
     * @return 是否已发出上报
     */
    static boolean report(Context context, String event, JSONObject data, UniJSCallback callback) {
        Map<String, Object> result = new HashMap<>();
        result.put("event", event);
        // Read once, so a concurrent driverLogout can't null it between the check and the thread's
        // use.
        ReportDTO dto = reportDTO;
        if (dto == null) {
            result.put("error", "no report params, call run first");
            reply(result, callback);
            return false;
        }
        // The body holds every ReportDTO field plus event and data, which is null for track
        // reports.
        JSONObject body = (JSONObject) JSON.toJSON(dto);
        body.put("event", event);
        body.put("data", data);
        // Coordinates are added only with fine location permission and a last known GPS fix;
        // otherwise the body goes without them.
        Location location = LocationUtils.hasFrontLocationPerm(context) ? ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        if (location != null) {
            body.put("longitude", location.getLongitude());
            body.put("latitude", location.getLatitude());
            body.put("time", location.getTime());
        }
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(dto.notifyUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    // Stops at end of stream, where read returns -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        reply.write(buf, 0, n);
                    }
                }
                result.put("result", reply.toString("UTF-8"));
            } catch (Exception e) {
                Log.e(TAG, event + " 上报失败", e);
                // On failure the map gets an error message instead of result; either way reply
                // runs once.
                result.put("error", e.getMessage());
            }
            reply(result, callback);
        }).start();
        return true;
    }

    private static void reply(Map<String, Object> result, UniJSCallback callback) {
        // Callback first, then the event, both with the same map and both on the main thread;
        // pause, restart, stop and track pass no callback, so they reach JS only as the event.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.invoke(result);
            }
            if (nativeHandle != null) {
                nativeHandle.fireEvent("Event_LocationResult", result);
            }
        });
    }
}
