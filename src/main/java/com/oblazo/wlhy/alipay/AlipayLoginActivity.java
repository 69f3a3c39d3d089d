/*
 * Runs one Alipay authorization on a worker thread when created, then finishes with RESULT_OK and
 * the result map as JSON in authResult.
 */
package com.oblazo.wlhy.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;

import java.util.Map;

/**
 * 支付宝授权登录，结果以 JSON 放在 authResult 中返回
 */
public class AlipayLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // authParam is a JSON string extra; without it authInfo is null and is still passed to
        // authV2.
        JSONObject authParam = JSON.parseObject(getIntent().getStringExtra("authParam"));
        String authInfo = authParam != null ? authParam.getString("authInfo") : null;
        // authV2 是耗时调用，不能在主线程执行
        new Thread(() -> {
            Map<String, String> result = new AuthTask(AlipayLoginActivity.this).authV2(authInfo, true);
            runOnUiThread(() -> {
                // RESULT_OK is set whatever the auth result says; the caller reads the outcome
                // from authResult.
                setResult(RESULT_OK, new Intent().putExtra("authResult", JSON.toJSONString(result)));
                finish();
            });
        }).start();
    }
}
