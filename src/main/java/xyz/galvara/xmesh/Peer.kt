package xyz.galvara.xmesh

// Peer is another device in the same network as this one.
data class Peer(
    val name: String,
    val virtualIp: String,
    val endpoint: String,
    val publicKey: String,
    val online: Boolean,
    val status: String,
    val account: String,
    val id: String = "",
    val exitNode: Boolean = false,
    val routes: List<String> = emptyList(),
    // seen is when the peer was last seen, as display text.
    val seen: String = "",
)
