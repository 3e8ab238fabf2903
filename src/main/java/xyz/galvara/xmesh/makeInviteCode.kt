package xyz.galvara.xmesh

/**
 * Creates an invite code for the session.
 */
suspend fun makeInviteCode(session: Session): String {
    // Only the session token is sent to create the invite.
    return MeshApi.createInvite(session.token)
}
