/*
 * Receives WeChat's intent through the SDK's handleIntent, which calls onReq or onResp; both
 * finish the activity.
 */
package com.oblazo.wlhy.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblazo.wlhy.MyApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.PandoraEntryActivity;

/**
 * 微信小程序或页面打开App时的入口，保存 extInfo 后回到主页面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, null, false).handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        if (req instanceof ShowMessageFromWX.Req) {
            // A second jump before JS reads the value replaces the first.
            MyApplication.getInstance().wxJumpInfo = ((ShowMessageFromWX.Req) req).message.messageExt;
            // Starts the host page; other request types only finish.
            startActivity(new Intent(this, PandoraEntryActivity.class));
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses need no handling here.
        finish();
    }
}
