package xyz.galvara.xmesh

import android.content.Context
import org.json.JSONObject

// Store persists the session in private storage.
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("xmesh", Context.MODE_PRIVATE)

    fun load(): Session? {
        val raw = prefs.getString("session", null) ?: return null
        return try {
            val j = JSONObject(raw)
            // getString throws when a key is missing, so the six credential fields are required;
            // the others fall back to defaults.
            Session(
                username = j.getString("username"),
                deviceName = j.getString("deviceName"),
                deviceId = j.getString("deviceId"),
                privateKey = j.getString("privateKey"),
                publicKey = j.getString("publicKey"),
                token = j.getString("token"),
                virtualIp = j.optString("virtualIp"),
                controlUrl = j.optString("controlUrl", "https://mesh.example"),
                networkName = j.optString("networkName"),
                networkRole = j.optString("networkRole"),
                networkPersonal = j.optBoolean("networkPersonal", true),
            )
        } catch (e: Exception) {
            // Unparsable JSON or a missing required key reads as no stored session rather than an
            // error.
            null
        }
    }

    fun save(session: Session) {
        // Key names here must match those read in load(), or the value silently falls back or the
        // session fails to load.
        val j = JSONObject()
            .put("username", session.username)
            .put("deviceName", session.deviceName)
            .put("deviceId", session.deviceId)
            .put("privateKey", session.privateKey)
            .put("publicKey", session.publicKey)
            .put("token", session.token)
            .put("virtualIp", session.virtualIp)
            .put("controlUrl", session.controlUrl)
            .put("networkName", session.networkName)
            .put("networkRole", session.networkRole)
            .put("networkPersonal", session.networkPersonal)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("session", j.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }

    // useExitId is the device id of the exit node this client uses ("" off).
    // It is stored apart from the session, so clear() leaves it in place.
    fun useExitId(): String = prefs.getString("use_exit", "") ?: ""

    fun setUseExitId(id: String) {
        prefs.edit().putString("use_exit", id).apply()
    }

    // autoReceive is a local client preference, stored apart from the
    // session, so clear() leaves it in place.
    fun autoReceive(): Boolean = prefs.getBoolean("auto_receive", false)

    fun setAutoReceive(on: Boolean) {
        prefs.edit().putBoolean("auto_receive", on).apply()
    }
}
