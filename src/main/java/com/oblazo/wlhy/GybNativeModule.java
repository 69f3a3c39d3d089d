/*
 * Exposes native location, permission and login functions to the uni-app JavaScript layer and
 * sends results back through callbacks and global events. Tracking calls (run, start, pause,
 * restart, stop) register this module with LocationApi and then either call LocationApi directly
 * or, for non-driver pause/restart/stop, launch OnceLocationActivity. Location permission is
 * requested in one step or two depending on the Android version. The first step's result starts
 * the background request, and the final result decides whether to show a dialog leading to the app
 * settings page. Alipay login runs in its own activity, and its result is forwarded to JS as the
 * Event_AuthResult event.
 */
package com.oblazo.wlhy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.alipay.AlipayLoginActivity;
import com.oblazo.wlhy.location.LocationApi;
import com.oblazo.wlhy.location.OnceLocationActivity;
import com.oblazo.wlhy.model.ReportDTO;
import com.oblazo.wlhy.util.LocationUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 定位原生模块
 */
public class GybNativeModule extends UniModule {

    /**
     * Request code for AlipayLoginActivity; onActivityResult matches it to forward the auth result
     * to JS.
     */
    public static int AUTH_RESULT_CODE = 1022;
    /**
     * Request code for OnceLocationActivity launches; onActivityResult does not match it, so those
     * results go to super.
     */
    public static int LOCATION_RESULT_CODE = 1025;

    /**
     * Tags the foreground-only request used above Android 10; its result triggers the separate
     * background request.
     */
    public final int PERMISSION_LOCATION_FIRST_CODE = 1029;
    /**
     * Tags the last permission request; its result decides whether the settings dialog is shown.
     */
    public final int PERMISSION_LOCATION_RESULT_CODE = 1030;

    /**
     * 主动通知JS层
     *
     * @param eventName
     * @param data
     */
    public void fireEvent(String eventName, Map<String, Object> data) {
        mWXSDKInstance.fireGlobalEventCallback(eventName, data);
    }

    /**
     * 请求后台定位权限
     */
    public void requestBackgroundLocation() {
        // requestPermissions needs an Activity, so the context must be one. Above Q (API 30+),
        // background location must be asked for after foreground is granted, so only fine location
        // is requested here and onRequestPermissionsResult chains the second request.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // 先请求前台权限
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_FIRST_CODE);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            // Android 10 可同时申请前后台权限
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_LOCATION_RESULT_CODE);
        } else {
            // Below Android 10 there is no separate background permission, so fine location alone
            // goes straight to the final result code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION_RESULT_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called first so the base module still handles the result before the location codes are
        // checked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Context context = mUniSDKInstance.getContext();
        // First step: FRONT means foreground was granted, so background is requested next under
        // the final code; NONE shows the settings dialog; BACKGROUND needs nothing more and falls
        // to default.
        if (requestCode == PERMISSION_LOCATION_FIRST_CODE) {
            LocationUtils.LocationPerm lp = LocationUtils.getPermission(context);
            switch (lp) {
                case FRONT:
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_LOCATION_RESULT_CODE);
                    break;
                case NONE:
                    Log.i("[gyb].perm", "未授权后台定位, 弹框去设置.");
                    showReqPermAlert(context, "您当前未授权共运宝获取您的位置信息，请将定位权限设置为：\"始终允许\"，我们用于记录您的运输轨迹信息，轨迹不全将影响运费正常结算！");
                    break;
                default:break;
            }
        } else if (requestCode == PERMISSION_LOCATION_RESULT_CODE) {
            // Final step: anything short of BACKGROUND shows the same settings dialog, so a user
            // who grants only "while in use" is still prompted.
            LocationUtils.LocationPerm lp = LocationUtils.getPermission(context);
            switch (lp) {
                case FRONT:
                    Log.i("[gyb].perm", "只有前台定位权限, 弹框去设置.");
                    showReqPermAlert(context, "您当前未授权共运宝获取您的位置信息，请将定位权限设置为：\"始终允许\"，我们用于记录您的运输轨迹信息，轨迹不全将影响运费正常结算！");
                    break;
                case NONE:
                    Log.i("[gyb].perm", "未授权后台定位, 弹框去设置.");
                    showReqPermAlert(context, "您当前未授权共运宝获取您的位置信息，请将定位权限设置为：\"始终允许\"，我们用于记录您的运输轨迹信息，轨迹不全将影响运费正常结算！");
                    break;
                case BACKGROUND:
                    Log.i("[gyb].perm", "有后台位置权限.");
                    break;
                default:break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reads the "authResult" extra and fires it to JS as Event_AuthResult; every other request
        // code, including LOCATION_RESULT_CODE and the 0 used by userSetting, is passed to super.
        if (requestCode == AUTH_RESULT_CODE) {
            Map<String, Object> paramsMap = new HashMap<>();
            String result = data.getStringExtra("authResult");
            paramsMap.put("authResult", result);
            mWXSDKInstance.fireGlobalEventCallback("Event_AuthResult", paramsMap);
            Log.e("GybNativeModule", "原生页面返回:" + result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void hasNormalLocationPerm(JSONObject options, UniJSCallback uniJSCallback) {
        // Checks foreground permission only, so this returns true even when background location is
        // missing.
        boolean res = LocationUtils.hasFrontLocationPerm(mUniSDKInstance.getContext());
        uniJSCallback.invoke(res);
    }

    @UniJSMethod(uiThread = true)
    public void getWxJumpInfo(JSONObject options, UniJSCallback uniJSCallback) {
        // Wraps the jump info stored on the application under "wxJumpInfo". It is cleared after
        // the callback, so only the first call after it is set receives a value and later calls
        // receive null.
        JSONObject wxJump = new JSONObject();
        wxJump.put("wxJumpInfo", MyApplication.getInstance().wxJumpInfo);
        uniJSCallback.invoke(wxJump);

        //清空微信返回信息
        MyApplication.getInstance().wxJumpInfo = null;
    }


    @UniJSMethod(uiThread = true)
    public void alipayLogin(JSONObject authInfo) {
        // Launches only when the context is an Activity, because startActivityForResult needs one.
        // A non-null authInfo is passed as a JSON string in "authParam"; a null one launches
        // without that extra.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), AlipayLoginActivity.class);
            if (authInfo != null) {
                intent.putExtra("authParam", authInfo.toJSONString());
            }
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, AUTH_RESULT_CODE);
        }
    }

    /**
     *
     * @param restReportDto 运费计算所需参数
     * eg:
     *  {"serviceCode":"00000","userType":"1","driverId":"driver-0001",
     *  "transportUuid":"transport-0001",
     *  "interval": 10, "reportPlanId":"plan-0001",
     *  "user": "sample_user", "pass": "<password>",
     *  "taxUserType":"USER_ABNOMAL",
     *  "apiVersion": "V2",
     *  "envType":1,
     *   "certifyId":"certify-0001",
     *   "notifyUrl": "https://track.example/resttrack/notify",
     *   "callbackUrl": "https://track.example/resttrack/location_abnormal",
     *   "maxStopTime": 10,  "maxDistance": 150,
     *   }
     */
    @UniJSMethod(uiThread = true)
    public void run(JSONObject restReportDto) {
        Context context = mUniSDKInstance.getContext();
        // The handle is registered before preRun, and fastjson converts the JSON into a ReportDTO
        // with fields matched by name.
        if (restReportDto != null && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);
            LocationApi.preRun(context, restReportDto.toJavaObject(ReportDTO.class));
        }
    }

    @UniJSMethod(uiThread = true)
    public void verifyLocationPerm(JSONObject options, UniJSCallback uniJSCallback) {
        Context context = mUniSDKInstance.getContext();
        // FRONT and NONE both show the dialog and invoke the callback with false straight away,
        // without waiting for the user's choice. JS must check again later to see whether
        // background permission was granted.
        LocationUtils.LocationPerm lp = LocationUtils.getPermission(context);
        switch (lp) {
            case FRONT:
            case NONE:
                Log.i("[gyb].perm", "未授权后台定位, 尝试请求权限.");
                // The dialog cannot be cancelled, so its only button is the way out, and that
                // button starts the permission request.
                new AlertDialog.Builder(context)
                    .setTitle("温馨提示")
                    .setCancelable(false)
                    .setMessage("请授权 共运宝App \"始终允许\"获取您的定位信息，我们用于记录您的运输轨迹信息，轨迹不全将影响运费正常结算！")
                    .setNegativeButton("确定", (dialog, which) -> {
                        requestBackgroundLocation();
                    }).show();
                uniJSCallback.invoke(false);
                break;
            case BACKGROUND:
                Log.i("[gyb].perm", "有后台位置权限.");
                uniJSCallback.invoke(true);
                break;
            default:break;
        }
    }

    @UniJSMethod(uiThread = true)
    public void start(JSONObject data) {
        // Logs the payload as JSON, or the text "null" when data is null.
        Log.i("[gyb].start", String.format("Start Native 调用, %s", data != null ? data.toJSONString() : null));
        Context context = mUniSDKInstance.getContext();
        if (data != null && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);
            // The permission request is asynchronous, so LocationApi.start runs at once and does
            // not wait for the user's answer.
            requestBackgroundLocation();
            LocationApi.start(context, data, null);
        }
    }

    /**
     * 司机直接走定位接口，其他情况交给 OnceLocationActivity 处理
     */
    @UniJSMethod(uiThread = true)
    public void pause(JSONObject data) {
        Context context = mUniSDKInstance.getContext();
        if (data != null && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);
            // Only an explicit isDriver=true goes straight to LocationApi. A missing or false flag
            // sends the operation name as "function" and the payload as "param" to
            // OnceLocationActivity.
            if (data.containsKey("isDriver") && data.getBoolean("isDriver")) {
                LocationApi.pause(context, data);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "pause");
                intent.putExtra("param", data);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void restart(JSONObject data) {
        Context context = mUniSDKInstance.getContext();
        if (data != null && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);
            // The driver path asks for location permission again before restarting, like start;
            // the pause path does not.
            if (data.containsKey("isDriver") && data.getBoolean("isDriver")) {
                requestBackgroundLocation();
                LocationApi.restart(context, data);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "restart");
                intent.putExtra("param", data);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void stop(JSONObject data) {
        Log.i("[gyb].stop", String.format("Stop Native 调用, %s", data != null ? data.toJSONString() : null));
        Context context = mUniSDKInstance.getContext();
        if (data != null && mUniSDKInstance != null && context instanceof Activity) {
            LocationApi.setNativeHandle(this);
            // Same routing as pause: driver calls go to LocationApi, all others go to
            // OnceLocationActivity with function "stop".
            if (data.containsKey("isDriver") && data.getBoolean("isDriver")) {
                LocationApi.stop(context, data);
            } else {
                Intent intent = new Intent(mUniSDKInstance.getContext(), OnceLocationActivity.class);
                intent.putExtra("function", "stop");
                intent.putExtra("param", data);
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, LOCATION_RESULT_CODE);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void close(JSONObject data) {
        // Alias for stop, with the same logging, checks and routing.
        stop(data);
    }

    @UniJSMethod(uiThread = true)
    public void driverLogout() {
        // Needs neither context nor payload, so it runs even when no Activity is attached.
        LocationApi.driverLogout();
    }

    private void userSetting(Activity activity) {
        // Both branches open this app's details screen. On R and above it is opened with
        // startActivity and a "package:" URI; below R the URI is built with fromParts and opened
        // with startActivityForResult using code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 0);
        }
    }

    private void showReqPermAlert(final Context context, String text) {
        // The dialog cannot be cancelled and has only the "go to settings" button, so the user
        // leaves it only by opening the settings page. The context is cast to Activity when the
        // button is pressed.
        new AlertDialog.Builder(context)
                .setTitle("温馨提示")
                .setCancelable(false)
                .setMessage(text)
                .setPositiveButton("去设置", (dialog, which) -> userSetting((Activity) context)).show();
    }
}
