// Stand-in for the track service that ReportDTO.notifyUrl names (not to be had here): keeps the
// reports of each transportUuid, prints each one and answers how many it has.
// Run (after mvn test-compile): mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TrackServer -Dexec.args=PORT
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackServer {

    private final Map<String, List<JSONObject>> reports = new HashMap<>();
    private final HttpServer server;

    public TrackServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            JSONObject report = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String transportUuid = report.getString("transportUuid");
            int count;
            synchronized (reports) {
                List<JSONObject> list = reports.computeIfAbsent(transportUuid, k -> new ArrayList<>());
                list.add(report);
                count = list.size();
            }
            System.out.println("track server: " + report.toJSONString());
            JSONObject reply = new JSONObject();
            reply.put("code", 0);
            reply.put("event", report.getString("event"));
            reply.put("transportUuid", transportUuid);
            reply.put("count", count);
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public List<JSONObject> reports(String transportUuid) {
        synchronized (reports) {
            return new ArrayList<>(reports.getOrDefault(transportUuid, new ArrayList<>()));
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new TrackServer(Integer.parseInt(args[0]));
        System.out.println("track server on 127.0.0.1:" + args[0]);
    }
}
