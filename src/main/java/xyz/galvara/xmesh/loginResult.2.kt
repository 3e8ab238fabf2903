package xyz.galvara.xmesh

import kotlin.jvm.internal.Ref

/**
 * Registers a new device with username and password.
 */
suspend fun loginResult(
    username: String,
    password: String,
    device: Ref.ObjectRef<String>,
    pub: String,
    invite: String
): LoginResult {
    // device.element is read once, when called; token and device ID are empty.
    return MeshApi.registerDevice(username, password, "", device.element, pub, "", invite)
}
