/*
 * Wraps the control plane's JSON-over-HTTP interface. registerDevice and createInvite each POST a
 * JSON body, read the reply from the input or error stream depending on the status code, and on a
 * non-2xx status throw IllegalStateException with a message passed through human. A successful
 * registration is turned into a LoginResult, and its peer list goes through parsePeers. parsePeers
 * drops this device's own address, derives online state from the last-seen time, and sorts online
 * peers first. The base URL is read again on each request.
 */
package xyz.galvara.xmesh

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

object MeshApi {
    // The setting xmesh.control points the app at another control plane (such as one on this machine).
    val CONTROL_URL: String get() = System.getProperty("xmesh.control") ?: "https://controlplane.example"
    const val REGISTER_SITE = "https://www.controlplane.example/register/"

    // Register this device with the control plane. Authenticates with [token] (plus [deviceId]
    // when known) if one is given, otherwise with [username]/[password]. [invite] and
    // [usePersonal] are only sent when set. The control plane returns the device, its
    // network, the token and the network's peers.
    fun registerDevice(
        username: String,
        password: String,
        token: String,
        name: String,
        publicKey: String,
        deviceId: String,
        invite: String = "",
        usePersonal: Boolean = false,
    ): LoginResult {
        val body = JSONObject().put("name", name).put("public_key", publicKey)
        if (invite.isNotEmpty()) body.put("invite_code", invite)
        if (usePersonal) body.put("use_personal", true)
        // A non-empty token takes precedence, so username and password are not sent at all in that
        // case, even if they are filled in.
        if (token.isNotEmpty()) {
            body.put("token", token)
            if (deviceId.isNotEmpty()) body.put("device_id", deviceId)
        } else {
            body.put("username", username).put("password", password)
        }

        val conn = (URL("$CONTROL_URL/api/v1/devices/register").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
            connectTimeout = 15000
            readTimeout = 20000
        }
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }

        val code = conn.responseCode
        // HttpURLConnection throws when inputStream is read on an error status, so the error
        // stream is used instead. The error stream can be null, which the ?. chain turns into "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // The error body may be JSON with an "error" field or plain text. Non-JSON text, or
            // JSON without that field, falls back to the raw text.
            val err = try { JSONObject(text).optString("error", text) } catch (_: Exception) { text }
            throw IllegalStateException(human(err))
        }
        // A success body that is not JSON, or that lacks "device" or "device.id", makes the
        // getJSONObject or getString call throw. The token falls back to the one that was passed
        // in when the reply omits it.
        val root = JSONObject(text)
        val device = root.getJSONObject("device")
        val network = root.optJSONObject("network")
        val peers = parsePeers(root.optJSONArray("peers"), device.optString("virtual_ip"))
        return LoginResult(
            deviceId = device.getString("id"),
            virtualIp = device.optString("virtual_ip"),
            token = root.optString("token", token),
            peers = peers,
            networkName = network?.optString("name") ?: "",
            networkRole = network?.optString("role") ?: "",
            networkPersonal = network?.optBoolean("personal") ?: false,
        )
    }

    // Ask the control plane for a new network invite code for this account.
    fun createInvite(token: String): String {
        val body = JSONObject().put("token", token)
        val conn = (URL("$CONTROL_URL/api/v1/networks/invite").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
            connectTimeout = 15000
            readTimeout = 20000
        }
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            val err = try { JSONObject(text).optString("error", text) } catch (_: Exception) { text }
            throw IllegalStateException(human(err))
        }
        // Yields "" rather than throwing when the reply has no invite_code.
        return JSONObject(text).optString("invite_code")
    }

    private fun parsePeers(arr: JSONArray?, selfIp: String): List<Peer> {
        if (arr == null) return emptyList()
        val now = System.currentTimeMillis()
        val out = ArrayList<Peer>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Skips peers without an address and this device's own entry, so a device never lists
            // itself.
            val ip = p.optString("virtual_ip"); if (ip.isEmpty() || ip == selfIp) continue
            val lastSeen = p.optString("last_seen_at")
            val online = lastSeen.isNotEmpty() && recent(lastSeen, now)
            // Only the first listed endpoint is kept. A missing or empty array gives "".
            val ep = p.optJSONArray("endpoints")?.let { if (it.length() > 0) it.optString(0) else "" } ?: ""
            // A peer with no last-seen time gets a third, distinct label rather than the offline
            // label.
            val state = if (lastSeen.isEmpty()) "已加入" else if (online) "在线" else "离线"
            val routes = ArrayList<String>()
            // Empty route strings are dropped. Other route strings are kept as given here, not
            // validated.
            p.optJSONArray("routes")?.let { a -> for (j in 0 until a.length()) a.optString(j).takeIf(String::isNotEmpty)?.let(routes::add) }
            out.add(
                Peer(
                    name = p.optString("name", "未命名"), virtualIp = ip, endpoint = ep,
                    publicKey = p.optString("public_key"), online = online, status = state,
                    account = accountLabel(p.optString("display_name"), p.optString("account")),
                    id = p.optString("id"), exitNode = p.optBoolean("exit_node"),
                    routes = routes, seen = seenText(lastSeen),
                ),
            )
        }
        // Online peers come first, then peers sort by name within each group.
        return out.sortedWith(compareByDescending<Peer> { it.online }.thenBy { it.name })
    }

    // "显示名（account）"; collapse to one side when the two coincide or either is empty.
    private fun accountLabel(display: String, account: String): String = when {
        // For example, display "Ann" with account "ann@x" gives "Ann（ann@x）". Display "Ann" with
        // account "Ann" gives "Ann". An empty display gives the account alone.
        display.isNotEmpty() && account.isNotEmpty() && display != account -> "$display（$account）"
        display.isNotEmpty() -> display
        else -> account
    }

    // RFC3339 -> "08-15 09:28" in the device's local zone (display-only; "" on parse failure).
    private fun seenText(rfc3339: String): String {
        if (rfc3339.isEmpty()) return ""
        return try {
            OffsetDateTime.parse(rfc3339).atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
        } catch (_: Exception) { "" }
    }

    private fun recent(rfc3339: String, now: Long): Boolean = try {
        // The window is 90 seconds: last seen 60 s ago counts as online, 120 s ago does not. A
        // timestamp in the future gives a negative difference and also counts as online. An
        // unparsable timestamp counts as offline.
        now - OffsetDateTime.parse(rfc3339).toInstant().toEpochMilli() <= 90_000
    } catch (_: Exception) { false }

    private fun human(err: String): String {
        val e = err.lowercase()
        // The first matching branch wins. The English checks match case-insensitively against the
        // lowercased copy, while the non-English check uses the original text.
        return when {
            "invalid credentials" in e -> "用户名或密码不正确。"
            "invalid token" in e -> "登录已失效，请重新登录。"
            "radar unavailable" in e -> "暂时连不上账号服务。"
            "同时在线设备已达" in err -> "该账号同时在线设备已达 3 台上限，需授权后才能添加更多设备"
            // A blank message reaches this branch only after no known phrase matched, and it gets
            // a generic localized message.
            err.isBlank() -> "请求失败"
            else -> err
        }
    }
}
