// Stand-in for the login server that AssistantService's WebSocket URL names (not to be had here):
// serves /websocket/login, prints each message a client sends and sends each line typed on its
// standard input to every connected client.
// Run (after mvn test-compile): mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LoginServer -Dexec.args=PORT
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoginServer extends WebSocketServer {

    public final List<String> received = new CopyOnWriteArrayList<>();

    public LoginServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/websocket/login".equals(handshake.getResourceDescriptor())) {
            conn.close(1008, "no such path");
            return;
        }
        System.out.println("login server: open " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("login server: close " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
        System.out.println("login server: " + message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("login server: error " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("login server on " + getAddress());
    }

    public static void main(String[] args) throws Exception {
        LoginServer server = new LoginServer(Integer.parseInt(args[0]));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            server.broadcast(line);
        }
    }
}
