/*
 * Formats byte counts and rates in decimal units and builds a one-line status text for a Transfer
 * from its status and direction.
 */
package xyz.galvara.xmesh

import java.util.Locale

/** 传输进度的本地化文案。 */
object TransferText {
    /**
     * Uses base 1000 with one decimal and a trailing .0 dropped: 1500 gives "1.5 KB" and 2000000
     * gives "2 MB".
     */
    fun bytes(n: Long): String {
        if (n < 1000) return "$n B"
        val d = n.toDouble()
        if (d < 1_000_000) return "${num(d / 1e3)} KB"
        if (d < 1_000_000_000) return "${num(d / 1e6)} MB"
        return "${num(d / 1e9)} GB"
    }
    /**
     * toLong drops the fractional bytes.
     */
    fun rate(n: Double): String = "${bytes(n.toLong())}/s"

    fun line(t: Transfer): String {
        // Cancelled, rejected and error are checked first whatever the direction, and any other
        // combination falls through to the generic label.
        val state = when {
            t.status == "cancelled" -> "已取消"
            t.status == "rejected" -> "已拒绝"
            t.status == "error" -> "传输失败"
            t.direction == "send" && t.status == "active" -> "正在发送"
            t.direction == "send" && t.status == "waiting" -> "等待对方接收"
            t.direction == "send" && t.status == "done" -> "已发送"
            t.direction == "recv" && t.status == "active" -> "正在接收"
            t.direction == "recv" && t.status == "waiting" -> "对方发来"
            t.direction == "recv" && t.status == "done" -> "已接收"
            else -> "传输"
        }
        // Error text is appended only for an error status that has a non-empty message.
        val e = if (t.status == "error" && t.error.isNotEmpty()) "  ${t.error}" else ""
        return "$state ${t.name}  ${bytes(t.done)} / ${bytes(t.total)}$e"
    }

    private fun num(v: Double): String {
        // Locale.US fixes the decimal point so the ".0" check works.
        val s = "%.1f".format(Locale.US, v)
        return if (s.endsWith(".0")) s.dropLast(2) else s
    }
}
