package xyz.galvara.xmesh

/**
 * As a data class, equals, hashCode and copy cover every field, including token and peers.
 */
data class LoginResult(
    val deviceId: String, val virtualIp: String, val token: String, val peers: List<Peer>,
    val networkName: String, val networkRole: String, val networkPersonal: Boolean,
)

/**
 * Registers a new device with username and password.
 */
suspend fun loginResult(
    username: String,
    password: String,
    device: String,
    pub: String,
    invite: String
): LoginResult {
    // Token and device ID are empty.
    return MeshApi.registerDevice(username, password, "", device, pub, "", invite)
}
