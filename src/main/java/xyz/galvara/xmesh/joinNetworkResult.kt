package xyz.galvara.xmesh

/**
 * Re-registers the session's device using an invite code.
 */
suspend fun joinNetworkResult(
    session: Session,
    code: String
): LoginResult {
    // Password stays empty; session token, device ID and invite code are sent instead.
    return MeshApi.registerDevice(
        session.username,
        "",
        session.token,
        session.deviceName,
        session.publicKey,
        session.deviceId,
        code
    )
}
