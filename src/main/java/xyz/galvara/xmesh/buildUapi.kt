package xyz.galvara.xmesh

import xyz.galvara.xmesh.tunnel.Tunnel

/**
 * Builds the tunnel configuration for the session.
 */
suspend fun buildUapi(
    session: Session,
    json: String
): String {
    // 51820L is the same for every session; only key and json vary.
    return Tunnel.buildConfig(
        session.privateKey,
        51820L,
        json
    )
}
