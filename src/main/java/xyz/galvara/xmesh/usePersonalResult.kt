package xyz.galvara.xmesh

/**
 * Re-registers the session's device in personal mode.
 */
suspend fun usePersonalResult(session: Session): LoginResult {
    // The invite code is passed as empty so that true can follow positionally.
    return MeshApi.registerDevice(
        session.username,
        "",
        session.token,
        session.deviceName,
        session.publicKey,
        session.deviceId,
        "",
        true
    )
}
