package xyz.galvara.xmesh

/**
 * Computes the bypass list for the current peers.
 */
suspend fun bypassAddresses(current: List<Peer>): Array<String> {
    // toTypedArray copies the bypass list into a new array each call.
    return MeshPlan.bypass(current).toTypedArray()
}
