package xyz.galvara.xmesh

/**
 * Re-registers the session's device without an invite code.
 */
suspend fun refreshResult(session: Session): LoginResult {
    // Same as joinNetworkResult without the invite code, which is left out.
    return MeshApi.registerDevice(
        session.username,
        "",
        session.token,
        session.deviceName,
        session.publicKey,
        session.deviceId
    )
}
