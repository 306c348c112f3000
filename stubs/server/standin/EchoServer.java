/*
 * Stand-in for the Echo voice server, which cannot be had here (stubs/, not part of the app).
 * One port serves: GET /ping (with a Date header), the audio WebSocket /ws/audio, GET /version.json
 * and the APK named at the start (/update.apk, /client.apk). Members are grouped by channel name;
 * binary frames are relayed unchanged to the other members of the channel, and the text messages
 * follow the client's protocol (join, rename, tx_start, tx_stop, tx_cancel).
 * Usage: EchoServer PORT [MIN_BUILD [APK_FILE VERSION]]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;

public final class EchoServer extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final List<Member> members = new ArrayList<>();
    private final int minBuild;
    private final byte[] apk;
    private final String version;

    public EchoServer(int minBuild, File apkFile, String version) throws IOException {
        this.minBuild = minBuild;
        this.apk = apkFile == null ? null : Files.readAllBytes(apkFile.toPath());
        this.version = version;
        server.setDispatcher(this);
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server.start(InetAddress.getLoopbackAddress(), port);
        return server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        switch (path) {
            case "/ping":
                return new MockResponse().setHeader("Date",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))).setBody("pong");
            case "/ws/audio":
                return new MockResponse().withWebSocketUpgrade(new Member(request));
            case "/version.json":
                if (apk == null) break;
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(
                        "{\"version\":\"" + version + "\",\"sha256\":\"" + sha256(apk) + "\"}");
            case "/update.apk":
            case "/client.apk":
                if (apk == null) break;
                return new MockResponse().setBody(new Buffer().write(apk));
        }
        return new MockResponse().setResponseCode(404);
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the nick list to every member of the channel and an event to all but one. */
    private void changed(String channel, Member except, String event) {
        JSONArray nicks = new JSONArray();
        List<Member> inChannel = new ArrayList<>();
        for (Member m : members) {
            if (m.channel.equals(channel)) {
                nicks.put(m.nick);
                inChannel.add(m);
            }
        }
        for (Member m : inChannel) {
            if (m != except && event != null) m.socket.send(event);
            m.socket.send(nicks.toString());
        }
    }

    private final class Member extends WebSocketListener {
        String channel;
        String nick;
        WebSocket socket;
        final String build;

        Member(RecordedRequest request) {
            channel = String.valueOf(request.getRequestUrl().queryParameter("channel"));
            String n = request.getRequestUrl().queryParameter("nick");
            nick = n == null ? "User" : n;
            build = request.getHeader("X-Echo-Build");
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            int clientBuild;
            try {
                clientBuild = Integer.parseInt(build);
            } catch (NumberFormatException e) {
                clientBuild = 0;
            }
            if (clientBuild < minBuild) {
                webSocket.close(4001, "update the app");
                return;
            }
            synchronized (EchoServer.this) {
                members.add(this);
                changed(channel, this, "event:join");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            synchronized (EchoServer.this) {
                for (Member m : members) {
                    if (m != this && m.channel.equals(channel)) m.socket.send(bytes);
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (Exception e) {
                return;
            }
            synchronized (EchoServer.this) {
                switch (message.optString("type")) {
                    case "join":
                        String old = channel;
                        channel = message.optString("name", channel);
                        changed(old, this, "event:leave");
                        changed(channel, this, "event:join");
                        break;
                    case "rename":
                        nick = message.optString("nick", nick);
                        changed(channel, this, null);
                        break;
                    case "tx_start":
                        send("event:tx_start:" + nick);
                        break;
                    case "tx_stop":
                    case "tx_cancel":
                        send("event:tx_stop");
                        break;
                }
            }
        }

        private void send(String event) {
            for (Member m : members) {
                if (m != this && m.channel.equals(channel)) m.socket.send(event);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            leave();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            leave();
        }

        private void leave() {
            synchronized (EchoServer.this) {
                if (members.remove(this)) changed(channel, this, "event:leave");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int minBuild = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File apkFile = args.length > 3 ? new File(args[2]) : null;
        EchoServer echo = new EchoServer(minBuild, apkFile, args.length > 3 ? args[3] : null);
        System.out.println("Echo stand-in server on 127.0.0.1:" + echo.start(port));
    }
}
