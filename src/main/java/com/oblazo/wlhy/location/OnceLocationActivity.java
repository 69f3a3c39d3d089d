/*
 * Waits for one fresh GPS fix when allowed, then runs the pause, restart or stop named by the
 * function extra with the param extra, and finishes.
 */
package com.oblazo.wlhy.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.oblazo.wlhy.util.LocationUtils;

/**
 * 非司机调用 pause、restart、stop 时，先取一次最新定位，再调用 LocationApi
 */
public class OnceLocationActivity extends Activity implements LocationListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LocationUtils.hasFrontLocationPerm(this)) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The fix itself isn't used here; it refreshes the last known location that
            // LocationApi.report reads.
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, Looper.getMainLooper());
        } else {
            // 没有定位权限时不等定位，直接上报
            call();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        call();
    }

    private void call() {
        JSONObject param = (JSONObject) getIntent().getSerializableExtra("param");
        // String.valueOf turns a missing function extra into "null", which falls to default and
        // reports nothing.
        switch (String.valueOf(getIntent().getStringExtra("function"))) {
            case "pause":
                LocationApi.pause(this, param);
                break;
            case "restart":
                LocationApi.restart(this, param);
                break;
            case "stop":
                LocationApi.stop(this, param);
                break;
            default:break;
        }
        // The result is OK even when nothing was reported; the report itself finishes later on its
        // own thread.
        setResult(RESULT_OK);
        finish();
    }
}
