package xyz.galvara.xmesh

import java.net.InetAddress

import org.json.JSONArray
import org.json.JSONObject

// Turns the control plane's peer set into:
//  - peerJson   : the peers as JSON,
//  - vpnRoutes  : the routes the VPN should capture,
//  - bypass     : the IPv4 addresses that must stay outside the tunnel.
object MeshPlan {
    fun peerJson(peers: List<Peer>, exitId: String): String {
        val arr = JSONArray()
        for (peer in peers) {
            val rs = JSONArray()
            for (r in peer.routes) {
                // Capturing all traffic is only allowed through the exit flag, never through a
                // peer's own route.
                val rt = RouteSpec.parse(r); if (rt == null || rt.prefix == 0) continue   // reject /0
                rs.put(rt.toString())
            }
            val o = JSONObject().put("public_key", peer.publicKey)
                .put("virtual_ip", peer.virtualIp).put("endpoint", peer.endpoint)
            if (rs.length() > 0) o.put("routes", rs)
            // Mark the peer chosen as exit, if it allows being one.
            if (exitId.isNotEmpty() && peer.exitNode && peer.id == exitId) o.put("exit", true)
            arr.put(o)
        }
        return arr.toString()
    }

    // Routes the VPN should capture: every other peer's virtual /32, each peer's routes
    // except /0, and 0.0.0.0/1 + 128.0.0.0/1 (together all of IPv4) only when exitId names
    // a peer that allows being an exit. No matching exit -> split routes only.
    fun vpnRoutes(selfIp: String, peers: List<Peer>, exitId: String): List<RouteSpec> {
        val out = ArrayList<RouteSpec>()
        var fullExit = false
        for (peer in peers) {
            // Non-IPv4 virtual addresses get no /32 route.
            if (peer.virtualIp.isNotEmpty() && peer.virtualIp != selfIp && isIpv4(peer.virtualIp))
                out.add(RouteSpec(peer.virtualIp, 32))
            for (r in peer.routes) {
                val rt = RouteSpec.parse(r); if (rt == null || rt.prefix == 0) continue
                out.add(rt)
            }
            if (exitId.isNotEmpty() && peer.exitNode && peer.id == exitId) fullExit = true
        }
        if (fullExit) {
            // Two /1 halves cover all of IPv4 without a /0 entry.
            out.add(RouteSpec("0.0.0.0", 1))
            out.add(RouteSpec("128.0.0.0", 1))
        }
        return out
    }

    // IPv4 addresses to keep outside the tunnel: the control-plane host and the peers' endpoints.
    fun bypass(peers: List<Peer>): List<String> {
        // Duplicates are dropped and insertion order kept, with control-plane addresses first.
        val ips = LinkedHashSet<String>()
        for (ip in resolve("controlplane.example")) ips.add(ip)
        for (peer in peers) {
            val host = endpointHost(peer.endpoint) ?: continue
            if (isIpv4(host)) ips.add(host) else for (ip in resolve(host)) ips.add(ip)
        }
        return ips.filter(::isIpv4)
    }

    /**
     * A host that fails to resolve adds nothing rather than aborting the whole list.
     */
    private fun resolve(host: String): List<String> = try {
        InetAddress.getAllByName(host).mapNotNull { it.hostAddress }.filter(::isIpv4)
    } catch (_: Exception) { emptyList() }

    private fun endpointHost(endpoint: String): String? {
        val e = endpoint.trim()
        if (e.isEmpty()) return null
        // "[fd00::1]:51820" -> "fd00::1". A bracketed part must be non-empty (end > 1), otherwise
        // it falls through.
        if (e.startsWith("[")) {                    // [v6]:port
            val end = e.indexOf(']')
            if (end > 1) return e.substring(1, end)
        }
        val colon = e.lastIndexOf(':')
        return if (colon > 0) e.substring(0, colon) else e
    }
}

fun isIpv4(ip: String): Boolean {
    val p = ip.split(".")
    return p.size == 4 && p.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
}
