/*
 * Runs a WebSocket server on the given port that logs opens, closes, errors and its start, and
 * relays each text message it receives to the connected clients.
 */
package com.oblazo.wlhy.assistant;

import android.util.Log;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;

/**
 * 本机 WebSocket 服务，把收到的文本消息转发给所有连接的客户端
 */
public class GybWebSocketServer extends WebSocketServer {

    public GybWebSocketServer(int port) {
        // The address has only a port, so the server listens on all local interfaces.
        super(new InetSocketAddress(port));
        // 服务重启时端口可能仍有 TIME_WAIT 连接
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.i("GybWebSocket", "server open: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.i("GybWebSocket", "server closed: " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // broadcast goes to every open connection, the sender included, so a client receives its
        // own messages back.
        broadcast(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.i("GybWebSocket", "server error:" + ex.toString());
    }

    @Override
    public void onStart() {
        Log.i("GybWebSocket", "server started on " + getPort());
    }
}
