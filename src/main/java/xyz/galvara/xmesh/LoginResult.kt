package xyz.galvara.xmesh

/**
 * As a data class, equals, hashCode and copy cover every field, including token and peers.
 */
data class LoginResult(
    val deviceId: String, val virtualIp: String, val token: String, val peers: List<Peer>,
    val networkName: String, val networkRole: String, val networkPersonal: Boolean,
)
