package xyz.galvara.xmesh

import xyz.galvara.xmesh.tunnel.Tunnel

/**
 * Derives the public key from the given private key.
 */
suspend fun loginPublicKey(priv: String): String {
    // Pass the key from loginPrivateKey; priv is forwarded unchanged.
    return Tunnel.publicFromPrivate(priv)
}
