/*
 * Adds a WebSocket client connection and a local WebSocket server on port 13031 to the keep-alive
 * service. onCreate starts the server and opens the client. On each 10 s alarm tick, aliveRun
 * creates the client if none exists, reconnects it on a background thread if it is closed, or lets
 * it send a heartbeat when the link is idle. onStartCommand calls keepAlive on every start, and
 * onDestroy closes both sockets before the parent closes the tunnel.
 */
package com.oblazo.wlhy.assistant;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;

public class AssistantService extends AliveService {

    private GybWebSocketClient webSocketClient = null;
    private GybWebSocketServer webSocketServer = null;

    private int alarmCount = 0;

    private static final long HEART_BEAT_RATE = 10000;/* 每隔10秒进行一次对长连接的心跳检测 */
    private static final String WEB_SOCKET_URL = "ws://192.168.1.56:9159/websocket/login";

    private Handler mHandler = new Handler();

    /**
     * Does the same client check as aliveRun and reposts itself every HEART_BEAT_RATE ms, so once
     * run it repeats until removed from mHandler.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {

            if (AssistantService.this.webSocketClient != null) {
                if (AssistantService.this.webSocketClient.isClosed()) {

                    reconnectWs();
                } else {
                    AssistantService.this.webSocketClient.keepActive();
                }
            } else {

                initSocketClient();  //服务器挂了，不停重新连接。

            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };


    /**
     * 开启重连
     */
    private void reconnectWs() {
        // reconnectBlocking waits for the handshake, so it runs on its own thread to keep the main
        // thread free. The client's synchronized, still-closed check stops this from overlapping
        // the reconnect that onClose schedules.
        new Thread() {
            @Override
            public void run() {
                try {
                    //重连
                    AssistantService.this.webSocketClient.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    void initSocketClient() {

        // 系统属性 gyb.websocket.url 可指向其他登录服务器
        URI uri = URI.create(System.getProperty("gyb.websocket.url", WEB_SOCKET_URL));
        // Replaces any earlier client in the field; the old object is not closed here.
        this.webSocketClient = new GybWebSocketClient(uri);
        // connect 不等待握手，主线程不会因服务器慢或连不上而卡住
        this.webSocketClient.connect();
    }

    @Override
    public void aliveRun() {

        // Runs on the main thread every 10 s, driven by the parent's alarm handler.
        if (this.webSocketClient != null) {
            if (this.webSocketClient.isClosed()) {

                reconnectWs();
            } else {
                this.webSocketClient.keepActive();
            }
        } else {

            initSocketClient();  //服务器挂了，不停重新连接。

        }

        // Counts ticks since this service object was created; on the third tick the toast reads
        // "Count3".
        alarmCount++;
        Toast.makeText(this, "Count" + alarmCount, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The library's start runs the server on its own thread, so onCreate does not block while
        // the server listens.
        this.webSocketServer = new GybWebSocketServer(13031);
        this.webSocketServer.start();

        // Connecting here means the client exists before the first alarm. The handshake finishes on
        // the client's own thread.
        initSocketClient();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        keepAlive();

        // keepAlive runs on every start command, so each start also re-arms the alarm for 10 s
        // later.
        return START_STICKY; //restart whenever stopped;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

        if (this.webSocketClient != null) {
            // This close clears the client's reconnect flag, so the timer set up in onClose will
            // not reconnect after the service is gone.
            this.webSocketClient.close();
            this.webSocketClient = null;
        }
        if (webSocketServer != null) {
            try {
                webSocketServer.stop();
                webSocketServer = null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The sockets are closed first; the parent then unregisters the alarm receiver, clears
        // instance and closes the tunnel.
        super.onDestroy();
    }


}
