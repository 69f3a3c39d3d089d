package com.oblazo.wlhy.assistant;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.oblazo.wlhy.location.SendService;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class GybWebSocketClient extends WebSocketClient {

    private static final int ACTIVE_COUNT = 3;

    private int curActive = ACTIVE_COUNT;  //Round 3;
    private long receiveCount = 0;  //how many received.
    private volatile boolean reconnect = true;

    public GybWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    /**
     * Counts down on each call and sends "HB" only once the counter drops below zero, so starting
     * from 3 it sends on the fourth call. Any open or incoming message resets the count, so
     * heartbeats go out only on an idle link, and only while it is open.
     */
    public void keepActive() {

        if (--this.curActive < 0 && isOpen()){
            send("HB");
            this.curActive = ACTIVE_COUNT;
        }
    }

    public long getReceiveCount(){
        return receiveCount;
    }

    /**
     * Requires SendService.getInstance() to be non-null. Plays on every message and every close.
     */
    public void soundTip(){
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(SendService.getInstance().getBaseContext(), notification);
        r.setVolume(0.6f);
        r.play();
    }

    /**
     * The alarm and the close timer both reconnect; one at a time, and only while still closed.
     */
    @Override
    public synchronized boolean reconnectBlocking() throws InterruptedException {
        return isClosed() && super.reconnectBlocking();
    }

    /**
     * Clearing the flag first stops onClose from scheduling a reconnect after a local close.
     */
    @Override
    public void close(){
        reconnect = false;
        super.close();
    }



    @Override
    public void onOpen(ServerHandshake handshakedata) {

        this.curActive = ACTIVE_COUNT;
        Log.i("GybWebSocket", "created");
    }

    @Override
    public void onMessage(String message) {
        this.curActive = ACTIVE_COUNT;
        this.receiveCount++;

        Log.i("GybWebSocket", message);
        soundTip();

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        
        Log.i("GybWebSocket", "closed");
        soundTip();
        //perform reconnect
        if (this.reconnect) {
            // Each close not requested through close() schedules one reconnect attempt 10 s (1000
            // * 10 ms) later, on a new Timer thread that ends after it, unless close() came first.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        if (reconnect) reconnectBlocking();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }, 1000 * 10);
        }

    }

    @Override
    public void onError(Exception ex) {
        Log.i("GybWebSocket", "error:" + ex.toString());


    }


}
