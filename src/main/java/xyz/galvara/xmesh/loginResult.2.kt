package xyz.galvara.xmesh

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
