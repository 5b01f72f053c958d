/*
 * Stand-in for the launcher's backend server, which can't be had here: a small HTTP server on
 * loopback (NanoHTTPD) that Bumper talks to. It signs any device in, answers each op that
 * MainActivity sends from the data files beside it (config.json, apps.json, lines.json,
 * downloads.json, files/) and from the state it keeps per device (account, unlock code, mode,
 * auto lock, VIP). The trial is refused and VIP answers unpaid: only a test's own call (setPaid)
 * makes a device paid. The QR codes it hands out are its own URLs; opening /scan/<token> (as a
 * phone that scans it would) completes a sign-in QR, which the app sees by polling /check/<token>.
 */
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class BackendServer extends NanoHTTPD {
    public static final int DEFAULT_PORT = 8600;

    static class Device {
        final String id;
        final String account;
        final String recoveryCode;
        String unlockCode = "";
        boolean locked = true;
        boolean autoLock;
        boolean paid;

        Device(String id) {
            this.id = id;
            String digits = String.valueOf(Math.abs((long) id.hashCode()) % 100000000L);
            this.account = "TV" + digits;
            this.recoveryCode = "R" + digits;
        }
    }

    private final Map<String, Device> sessions = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** QR tokens: the device and what opening the QR does (startup or vip). */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> scanned = new ConcurrentHashMap<>();
    private final Map<String, Object> pushed = new ConcurrentHashMap<>();

    public BackendServer(int port) {
        super("127.0.0.1", port);
    }

    public static BackendServer launch(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** A test's own call: the device behind this account has paid for VIP. */
    public void setPaid(String account, boolean paid) {
        for (Device d : devices.values()) {
            if (d.account.equals(account)) d.paid = paid;
        }
    }

    /** A field the next main config (op 2100) carries, as an operator's notice would. */
    public void push(String field, Object value) {
        pushed.put(field, value);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> params = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<>());
            }
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                params.put(e.getKey(), e.getValue().get(0));
            }
            String uri = session.getUri();
            String tail = uri.substring(uri.indexOf('/', 1) + 1);
            if (uri.equals("/signin")) return json(withPage(signIn(params)));
            if (uri.equals("/activate")) return json(activate(params));
            if (uri.equals("/trial")) return json(new JSONObject().put("result", -1).put("msg", "试用已关闭"));
            if (uri.equals("/api")) {
                Device device = sessions.get(String.valueOf(params.get("session")));
                if (device == null) return json(new JSONObject().put("result", -10).put("status", -10).put("msg", "会话已失效"));
                return json(call(device, Integer.parseInt(params.get("op")), params.containsKey("args") ? params.get("args") : ""));
            }
            if (uri.startsWith("/scan/")) return text(scan(tail));
            if (uri.startsWith("/check/")) return json(check(tail));
            if (uri.startsWith("/files/")) return file(tail);
            if (uri.startsWith("/status/")) return lineStatus(tail);
            if (uri.startsWith("/download/")) return download(tail);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private JSONObject signIn(Map<String, String> params) throws JSONException {
        String session = params.get("session");
        if (session != null && !session.isEmpty() && !sessions.containsKey(session)) {
            return new JSONObject().put("result", -10);
        }
        String id = String.valueOf(params.get("device"));
        Device device = devices.computeIfAbsent(id, Device::new);
        if (session == null || session.isEmpty()) {
            session = UUID.randomUUID().toString();
            sessions.put(session, device);
        }
        return new JSONObject().put("result", 3).put("session", session)
                .put("recoveryCode", device.recoveryCode).put("downloadUrl", url() + "/files/magictv.apk");
    }

    /** A pushed "page" goes with the next sign-in instead, which opens it (Bumper.Host.openPage). */
    private JSONObject withPage(JSONObject signIn) throws JSONException {
        Object page = pushed.remove("page");
        return page == null ? signIn : signIn.put("page", page);
    }

    /** Binds the session to the account whose recovery code is given. */
    private JSONObject activate(Map<String, String> params) throws JSONException {
        String session = String.valueOf(params.get("session"));
        for (Device d : devices.values()) {
            if (d.recoveryCode.equals(params.get("code")) && sessions.containsKey(session)) {
                sessions.put(session, d);
                return new JSONObject().put("result", 3);
            }
        }
        return new JSONObject().put("result", -1).put("msg", "账号恢复码错误");
    }

    private JSONObject call(Device d, int op, String args) throws JSONException, IOException {
        String[] a = args.split("\\|", -1);
        JSONObject r = new JSONObject().put("result", 0);
        switch (op) {
            case 2100:
                return config(d, a[0]);
            case 2101:
                return qr(d, "startup");
            case 2102:
                return r.put("qrText", url() + "/files/page.html?apps=" + d.account);
            case 2103:
                return qr(d, "vip");
            case 2104:
                return installUrl(a[0]);
            case 2105:
                return r.put("apps", catalogue()).put("localApps", true);
            case 2106:
                return lines(d, a[0]);
            case 2107:
                return connectLine(d, a[0], a.length > 1 ? a[1] : "");
            case 2036:
                return new JSONObject().put("status", d.unlockCode.isEmpty() ? 2 : 1).put("hasUnlockCode", !d.unlockCode.isEmpty());
            case 2037:
                if (!d.unlockCode.isEmpty() && !d.unlockCode.equals(a.length > 1 ? a[1] : "")) {
                    return new JSONObject().put("status", -1).put("msg", "原解锁码错误");
                }
                d.unlockCode = a[0];
                return new JSONObject().put("status", 1);
            case 2049:
                if (!a[0].equals(d.unlockCode)) return new JSONObject().put("status", 2);
                d.unlockCode = "";
                d.autoLock = false;
                return new JSONObject().put("status", 1);
            case 2039:
                d.locked = true;
                return new JSONObject().put("status", 1);
            case 2040:
            case 2048:
                if (!a[0].equals(d.unlockCode)) return new JSONObject().put("status", 2);
                if (op == 2040) d.locked = false;
                return new JSONObject().put("status", 1);
            case 2050:
                if (a.length < 2 || !a[1].equals(d.unlockCode)) return new JSONObject().put("status", 2);
                d.autoLock = a[0].equals("1");
                return new JSONObject().put("status", 1);
            default:
                return new JSONObject().put("result", -1).put("status", -1).put("msg", "未知操作：" + op);
        }
    }

    private JSONObject config(Device d, String action) throws JSONException, IOException {
        // with auto lock on, each start of the app goes back to the locked mode
        if (action.equals("0") && d.autoLock) d.locked = true;
        JSONObject config = new JSONObject(data("config.json").replace("{account}", d.account)
                .replace("{vip}", d.paid ? "已开通" : "未开通"));
        config.put("result", 0).put("locked", d.locked).put("hasLockCode", !d.unlockCode.isEmpty())
                .put("autoLock", d.autoLock).put("accountType", d.paid ? 1 : 0);
        for (String field : pushed.keySet()) config.put(field, pushed.remove(field));
        return config;
    }

    /** Op 2105: the add-app picker's catalogue, the main config's tiles (but the add-app one) then apps.json's. */
    private JSONArray catalogue() throws JSONException, IOException {
        JSONArray apps = new JSONArray();
        JSONArray tiles = new JSONObject(data("config.json")).getJSONArray("apps");
        for (int i = 0; i < tiles.length(); i++) {
            if (tiles.getJSONObject(i).getInt("type") != 1000) apps.put(tiles.get(i));
        }
        JSONArray more = new JSONArray(data("apps.json"));
        for (int i = 0; i < more.length(); i++) apps.put(more.get(i));
        return apps;
    }

    /** The lines.json entry of the app, or its "default" entry for an app it has none for. */
    private JSONObject linesOf(String appId) throws JSONException, IOException {
        JSONObject apps = new JSONObject(data("lines.json"));
        return apps.has(appId) ? apps.getJSONObject(appId) : apps.optJSONObject("default");
    }

    /** Op 2106: the lines of a proxied app (lines.json); result 2 when the app needs VIP and the device is unpaid. */
    private JSONObject lines(Device d, String appId) throws JSONException, IOException {
        JSONObject app = linesOf(appId);
        if (app == null) return new JSONObject().put("result", 0).put("lines", new JSONArray());
        if (app.optBoolean("vip") && !d.paid) return new JSONObject().put("result", 2);
        return new JSONObject().put("result", 0).put("lines", app.getJSONArray("lines"));
    }

    /** Op 2107: the websocks server URL of the app's line. */
    private JSONObject connectLine(Device d, String lineId, String appId) throws JSONException, IOException {
        JSONObject app = linesOf(appId);
        if (app != null && app.optBoolean("vip") && !d.paid) {
            return new JSONObject().put("status", -1).put("msg", "当前应用只有VIP会员才能使用");
        }
        JSONArray lines = app == null ? new JSONArray() : app.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getString("lineId").equals(lineId)) {
                return new JSONObject().put("status", 1).put("serviceUrl", url().replace("http:", "ws:") + "/tunnel/" + lineId);
            }
        }
        return new JSONObject().put("status", 0);
    }

    /** A line's statusUrl: "ok" while the line is up. */
    private Response lineStatus(String lineId) throws JSONException, IOException {
        JSONObject apps = new JSONObject(data("lines.json"));
        for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
            JSONArray lines = apps.getJSONObject(it.next()).getJSONArray("lines");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (line.getString("lineId").equals(lineId) && !line.optBoolean("down")) return text("ok");
            }
        }
        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "down");
    }

    private JSONObject qr(Device d, String kind) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[] {d.id, kind});
        return new JSONObject().put("result", 0).put("qrText", url() + "/scan/" + token)
                .put("checkUrl", url() + "/check/" + token);
    }

    private String scan(String token) {
        if (!tokens.containsKey(token)) return "二维码已失效";
        scanned.put(token, true);
        return "扫描成功";
    }

    private JSONObject check(String token) throws JSONException {
        String[] t = tokens.get(token);
        if (t == null) return new JSONObject().put("result", -1).put("msg", "二维码已失效");
        Device d = devices.get(t[0]);
        if (t[1].equals("vip")) {
            // a purchase is never made here: only setPaid marks a device paid
            return new JSONObject().put("result", d.paid ? 3 : 0);
        }
        if (!scanned.containsKey(token)) return new JSONObject().put("result", 0);
        tokens.remove(token);
        String session = UUID.randomUUID().toString();
        sessions.put(session, d);
        return new JSONObject().put("result", 1).put("token", session);
    }

    /**
     * Op 2104: where the app's APK is had, as downloads.json lists it by app id: a dfs:// path (the
     * copy under the device's local base) and/or download lines ('\n'-joined, this server's own
     * /download/ URLs). An app that has no download gets neither.
     */
    private JSONObject installUrl(String appId) throws JSONException, IOException {
        JSONObject r = new JSONObject().put("result", 0);
        JSONObject app = new JSONObject(data("downloads.json")).getJSONObject("apps").optJSONObject(appId);
        if (app == null) return r;
        if (app.has("dfsUrl")) r.put("dfsUrl", app.getString("dfsUrl"));
        JSONArray lines = app.optJSONArray("downloadUrl");
        if (lines != null) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < lines.length(); i++) joined.append(i > 0 ? "\n" : "").append(lines.getString(i));
            r.put("downloadUrl", joined.toString());
        }
        return r;
    }

    /** A download line, /download/LINE/NAME: files/NAME with its length; a line downloads.json marks down answers 503. */
    private Response download(String path) throws JSONException, IOException {
        String line = path.substring(0, path.indexOf('/'));
        String name = path.substring(path.indexOf('/') + 1);
        JSONArray down = new JSONObject(data("downloads.json")).getJSONArray("linesDown");
        for (int i = 0; i < down.length(); i++) {
            if (down.getString(i).equals(line)) return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "line down");
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("files/" + name)) {
            if (in == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
            byte[] body = in.readAllBytes();
            return newFixedLengthResponse(Response.Status.OK, "application/vnd.android.package-archive", new ByteArrayInputStream(body), body.length);
        }
    }

    private String data(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", url());
        }
    }

    private Response file(String name) {
        InputStream in = BackendServer.class.getResourceAsStream("files/" + name);
        if (in == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(name), in);
    }

    private static Response json(JSONObject obj) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", obj.toString());
    }

    private static Response text(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", body);
    }

    /** Runs the stand-in on its own: BackendServer [port] */
    public static void main(String[] args) throws Exception {
        BackendServer server = launch(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in on " + server.url());
        Thread.currentThread().join();
    }
}
