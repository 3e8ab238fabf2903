package xyz.galvara.xmesh

import xyz.galvara.xmesh.tunnel.Tunnel

/**
 * Generates a new private key for login.
 */
suspend fun loginPrivateKey(): String {
    // Keep this key; loginPublicKey derives the public key from it.
    return Tunnel.generatePrivateKey()
}
