package xyz.galvara.xmesh

// RouteSpec is a "a.b.c.d/prefix" CIDR.
data class RouteSpec(val ip: String, val prefix: Int) {
    override fun toString() = "$ip/$prefix"

    companion object {
        fun parse(raw: String): RouteSpec? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            val parts = s.split("/")
            val ip = parts[0]
            // A bare address means a single host, so the prefix defaults to 32; a non-numeric
            // prefix, or more than one slash, rejects the whole spec.
            val prefix = when (parts.size) { 1 -> 32; 2 -> parts[1].toIntOrNull() ?: return null; else -> return null }
            if (!isIpv4(ip) || prefix < 0 || prefix > 32) return null
            if (ip == "0.0.0.0" && prefix == 0) return null // that is the exit node route
            return RouteSpec(ip, prefix)
        }
    }
}
