package xyz.galvara.xmesh

// Session is everything needed to reconnect without signing in again.
data class Session(
    val username: String,
    val deviceName: String,
    val deviceId: String,
    val privateKey: String,
    val publicKey: String,
    val token: String,
    val virtualIp: String,
    val controlUrl: String,
    val networkName: String = "",
    val networkRole: String = "",
    val networkPersonal: Boolean = true,
)
