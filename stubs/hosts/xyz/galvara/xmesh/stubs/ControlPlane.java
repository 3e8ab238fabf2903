// Stand-in for the xmesh control plane, which cannot be had here: a small working HTTP JSON server
// on this machine with the two calls MeshApi makes, POST /api/v1/devices/register and
// POST /api/v1/networks/invite, doing its own bookkeeping of accounts, devices, tokens, networks and
// invite codes. Accounts and what devices advertise come from a config text given at start:
//   account <username> <password> [display name]
//   exit <device name>
//   route <device name> <cidr>
// Every account has its own network, named after it. Virtual IPs are handed out from a prefix
// (127.0.0. on this machine, so that peers' file transfers run over loopback).
package xyz.galvara.xmesh.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlPlane {
    private static final long ONLINE_MS = 90_000;
    private static final int MAX_ONLINE = 3;

    private final HttpServer server;
    private final String prefix;
    private final Map<String, String[]> accounts = new HashMap<>();       // username -> password, display name
    private final Set<String> exits = new HashSet<>();                    // device names
    private final Map<String, List<String>> routes = new HashMap<>();     // device name -> routes
    private final Map<String, Device> devices = new LinkedHashMap<>();    // id -> device
    private final Map<String, Device> tokens = new HashMap<>();
    private final Map<String, String> invites = new HashMap<>();          // code -> network
    private int nextIp = 1;

    private static final class Device {
        String id, name, publicKey, account, network, virtualIp, endpoint;
        long seen;
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String error) { super(error); this.status = status; }
    }

    private interface Call { JSONObject answer(JSONObject body, String from) throws Exception; }

    public ControlPlane(String config, String ipPrefix) throws IOException {
        prefix = ipPrefix;
        for (String line : config.split("\n")) {
            String[] f = line.trim().split("\\s+", 4);
            if (f[0].equals("account")) accounts.put(f[1], new String[] {f[2], f.length > 3 ? f[3] : f[1]});
            else if (f[0].equals("exit")) exits.add(f[1]);
            else if (f[0].equals("route")) routes.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f[2]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/devices/register", ex -> serve(ex, this::register));
        server.createContext("/api/v1/networks/invite", ex -> serve(ex, this::invite));
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange ex, Call call) throws IOException {
        int status = 200;
        String out;
        try {
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) { out = call.answer(body, ex.getRemoteAddress().getAddress().getHostAddress()).toString(); }
        } catch (Exception e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private JSONObject register(JSONObject b, String from) throws Exception {
        long now = System.currentTimeMillis();
        String token = b.optString("token");
        String code = b.optString("invite_code");
        if (!code.isEmpty() && !invites.containsKey(code)) throw new Refused(400, "invalid invite code");
        Device d;
        if (!token.isEmpty()) {
            d = tokens.get(token);
            if (d == null) throw new Refused(401, "invalid token");
            if (b.optBoolean("use_personal")) d.network = d.account;
        } else {
            String user = b.optString("username");
            String[] account = accounts.get(user);
            if (account == null || !account[0].equals(b.optString("password"))) throw new Refused(401, "invalid credentials");
            d = null;
            int online = 0;
            for (Device x : devices.values()) {
                if (!x.account.equals(user)) continue;
                if (x.publicKey.equals(b.optString("public_key"))) d = x;
                if (now - x.seen <= ONLINE_MS) online++;
            }
            if (d == null) {
                if (online >= MAX_ONLINE) throw new Refused(403, "同时在线设备已达 " + MAX_ONLINE + " 台上限");
                d = new Device();
                d.id = UUID.randomUUID().toString();
                d.account = user;
                d.virtualIp = prefix + nextIp++;
                devices.put(d.id, d);
            }
            d.network = user;
            token = UUID.randomUUID().toString();
            tokens.put(token, d);
        }
        if (!code.isEmpty()) d.network = invites.get(code);
        d.name = b.optString("name");
        d.publicKey = b.optString("public_key");
        d.endpoint = from + ":51820";
        d.seen = now;
        JSONArray peers = new JSONArray();
        for (Device p : devices.values()) if (p != d && p.network.equals(d.network)) peers.put(peer(p));
        boolean own = d.network.equals(d.account);
        return new JSONObject()
            .put("device", new JSONObject().put("id", d.id).put("virtual_ip", d.virtualIp))
            .put("network", new JSONObject().put("name", d.network).put("role", own ? "owner" : "member").put("personal", own))
            .put("token", token)
            .put("peers", peers);
    }

    private JSONObject peer(Device p) throws Exception {
        return new JSONObject().put("id", p.id).put("name", p.name).put("virtual_ip", p.virtualIp)
            .put("public_key", p.publicKey).put("endpoints", new JSONArray().put(p.endpoint))
            .put("last_seen_at", Instant.ofEpochMilli(p.seen).toString())
            .put("account", p.account).put("display_name", accounts.get(p.account)[1])
            .put("exit_node", exits.contains(p.name))
            .put("routes", new JSONArray(routes.getOrDefault(p.name, List.of())));
    }

    private JSONObject invite(JSONObject b, String from) throws Exception {
        Device d = tokens.get(b.optString("token"));
        if (d == null) throw new Refused(401, "invalid token");
        String code = UUID.randomUUID().toString().substring(0, 8);
        invites.put(code, d.network);
        return new JSONObject().put("invite_code", code);
    }
}
