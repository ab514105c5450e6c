// Stand-in for the remote push server of the push client (com.syvaria.push), on 127.0.0.1. It
// speaks the client's own protocol: over HTTP (the JDK's server) the version fetch, the own
// channel's login (/init gives a session cookie and a client id) and the Getui channel's bind,
// unbind, confirm (of a published mid and type) and unsubscribe; over WebSocket (Java-WebSocket) the own channel: the init
// frame, heartbeat echo, subscribe (with the stored messages newer than the client's), confirm and
// unsubscribe. publish() sends a message to the subscribers of its type: on the own channel, or
// through the Getui SDK stand-in to the bound Getui client ids. The client finds it through the
// settings PREF_PUSH_DOMAIN (httpBase()) and PREF_PUSH_URL (wsUrl()) in the preferences
// msg_center_perf; the version reply names the channel given to the constructor. The init frame
// of a new connection goes out on sendInits(), once the caller sees that the client listens.
package pushserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class LocalPushServer {
    private final String mChannel;
    private final int mHeartBeatSeconds;
    /** Every request and client frame, in order: "POST /push/bind?v=1 subscribe=...", "WS {...}". */
    public final List<String> log = new CopyOnWriteArrayList<String>();

    private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
    private final Map<WebSocket, List<String>> mSocketTypes = new ConcurrentHashMap<WebSocket, List<String>>();
    private final Map<String, List<String>> mGetuiTypes = new ConcurrentHashMap<String, List<String>>();
    private final List<JSONObject> mMessages = new CopyOnWriteArrayList<JSONObject>();
    private final AtomicLong mNextMid = new AtomicLong(1);
    /**
     * The init frames of new connections, held until sendInits(): the client library drops the frames
     * that come before the client has added its listener, just after the upgrade, which only the
     * caller can see.
     */
    private final Map<WebSocket, String> mHeldInits = new ConcurrentHashMap<WebSocket, String>();
    private HttpServer mHttp;
    private WebSocketServer mSocketServer;

    public LocalPushServer(String channel, int heartBeatSeconds) {
        mChannel = channel;
        mHeartBeatSeconds = heartBeatSeconds;
    }

    public void start() throws IOException, InterruptedException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", this::handleHttp);
        mHttp.start();
        final CountDownLatch started = new CountDownLatch(1);
        mSocketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                onSocketOpen(conn, handshake);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                mSocketTypes.remove(conn);
                mHeldInits.remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                onSocketMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                log.add("WS error " + ex);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        mSocketServer.setReuseAddr(true);
        mSocketServer.start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("WebSocket server did not start");
        }
    }

    public void stop() throws InterruptedException {
        mHttp.stop(0);
        mSocketServer.stop(1000);
    }

    public String httpBase() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + mSocketServer.getPort() + "/push";
    }

    /** Stores a message of the type and sends it to that type's subscribers; returns its mid. */
    public long publish(String type, JSONObject content, boolean confirm) {
        JSONObject msg = new JSONObject(true);
        msg.put("type", type);
        msg.put("mid", mNextMid.getAndIncrement());
        msg.put("confirm", confirm ? 1 : 0);
        msg.put("content", content);
        mMessages.add(msg);
        deliver(msg);
        return msg.getLongValue("mid");
    }

    /** Sends a stored message once more, as a server does when it misses a confirm. */
    public void resend(long mid) {
        for (JSONObject msg : mMessages) {
            if (msg.getLongValue("mid") == mid) {
                deliver(msg);
            }
        }
    }

    /** Whether init frames of new connections wait for sendInits(). */
    public boolean holdsInits() {
        return !mHeldInits.isEmpty();
    }

    /** Sends the init frames held for the connections opened so far. */
    public void sendInits() {
        for (WebSocket conn : mHeldInits.keySet()) {
            String init = mHeldInits.remove(conn);
            if (init != null && conn.isOpen()) {
                conn.send(init);
            }
        }
    }

    /** Closes every own-channel connection from the server's side. */
    public void closeConnections() {
        for (WebSocket conn : mSocketServer.getConnections()) {
            conn.close();
        }
    }

    private void deliver(JSONObject msg) {
        String type = msg.getString("type");
        for (Map.Entry<WebSocket, List<String>> e : mSocketTypes.entrySet()) {
            if (e.getValue().contains(type) && e.getKey().isOpen()) {
                e.getKey().send(msg.toJSONString());
            }
        }
        for (Map.Entry<String, List<String>> e : mGetuiTypes.entrySet()) {
            if (e.getValue().contains(type)) {
                PushManager.getInstance().sendPayload(e.getKey(), msg.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Whether a message of the mid and type was published: only such a message can be confirmed. */
    private boolean isStored(long mid, String type) {
        for (JSONObject msg : mMessages) {
            if (msg.getLongValue("mid") == mid && msg.getString("type").equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Subscribes to "type,maxMid[,extra]" entries; the stored messages newer than maxMid go out now. */
    private List<String> subscribe(String entries, List<JSONObject> newer) {
        List<String> types = new ArrayList<String>();
        for (Object entry : JSON.parseArray(entries)) {
            String[] parts = String.valueOf(entry).split(",");
            types.add(parts[0]);
            long maxMid = parts.length > 1 ? Long.parseLong(parts[1]) : -1;
            for (JSONObject msg : mMessages) {
                if (parts[0].equals(msg.getString("type")) && msg.getLongValue("mid") > maxMid) {
                    newer.add(msg);
                }
            }
        }
        return types;
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + URLDecoder.decode(body, "UTF-8"));
        Map<String, String> form = new ConcurrentHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply = new JSONObject(true);
        reply.put("status", 1);
        List<JSONObject> newer = new ArrayList<JSONObject>();
        String clientId = null;
        if (path.equals("/push/pushversion")) {
            reply.put("version", mChannel);
            reply.put("domain", httpBase());
        } else if (path.equals("/init")) {
            String session = UUID.randomUUID().toString();
            String given = exchange.getRequestHeaders().getFirst("Client-ID");
            mSessions.put(session, given == null || given.isEmpty() ? UUID.randomUUID().toString() : given);
            exchange.getResponseHeaders().add("Set-Cookie", "JJSESSION=" + session + "; Path=/");
        } else if (path.equals("/push/bind")) {
            JSONObject sub = JSON.parseObject(form.get("subscribe"));
            clientId = sub.getString("clientId");
            mGetuiTypes.put(clientId, subscribe(sub.getString("subscribe"), newer));
        } else if (path.equals("/push/unBind")) {
            mGetuiTypes.remove(JSON.parseObject(form.get("param")).getString("clientId"));
        } else if (path.equals("/push/unsubscribe")) {
            JSONObject param = JSON.parseObject(form.get("param"));
            List<String> types = mGetuiTypes.get(param.getString("clientId"));
            if (types != null) {
                types.removeAll(subscribe(param.getString("unsubscribe"), new ArrayList<JSONObject>()));
            }
        } else if (path.equals("/push/confirm")) {
            JSONObject param = JSON.parseObject(form.get("param"));
            reply.put("status", isStored(param.getLongValue("mid"), param.getString("mtype")) ? 1 : 0);
        } else {
            reply.put("status", 0);
        }
        byte[] bytes = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        for (JSONObject msg : newer) {
            PushManager.getInstance().sendPayload(clientId, msg.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void onSocketOpen(final WebSocket conn, ClientHandshake handshake) {
        log.add("WS open Open-ID=" + handshake.getFieldValue("Open-ID") + " Cookie=" + handshake.getFieldValue("Cookie"));
        String clientId = null;
        for (String cookie : handshake.getFieldValue("Cookie").split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("JJSESSION")) {
                clientId = mSessions.get(kv[1]);
            }
        }
        if (clientId == null) {
            conn.close(1008, "no session");
            return;
        }
        mSocketTypes.put(conn, new CopyOnWriteArrayList<String>());
        JSONObject content = new JSONObject(true);
        content.put("heart_beat", String.valueOf(mHeartBeatSeconds));
        content.put("client_id", clientId);
        final JSONObject init = new JSONObject(true);
        init.put("type", "init");
        init.put("mid", 0);
        init.put("confirm", 0);
        init.put("content", content);
        mHeldInits.put(conn, init.toJSONString());
    }

    private void onSocketMessage(WebSocket conn, String text) {
        log.add("WS " + text);
        JSONObject frame = JSON.parseObject(text);
        String type = frame.getString("type");
        List<String> types = mSocketTypes.get(conn);
        if ("hb".equals(type)) {
            JSONObject echo = new JSONObject(true);
            echo.put("type", "hb");
            echo.put("client_id", frame.getString("client_id"));
            echo.put("seq_no", frame.getString("seq_no"));
            conn.send(echo.toJSONString());
        } else if ("subscribe".equals(type) && types != null) {
            List<JSONObject> newer = new ArrayList<JSONObject>();
            types.addAll(subscribe(frame.getString("content"), newer));
            for (JSONObject msg : newer) {
                conn.send(msg.toJSONString());
            }
        } else if (type == null && frame.containsKey("unsubscribe") && types != null) {
            types.removeAll(subscribe(frame.getString("unsubscribe"), new ArrayList<JSONObject>()));
        }
    }
}
