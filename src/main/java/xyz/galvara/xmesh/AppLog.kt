/*
 * Trimmed, non-blank messages get a month-day time prefix and are appended; once the deque passes
 * the cap, the oldest lines are dropped first.
 */
package xyz.galvara.xmesh

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque

// 内存日志，最多保留最近 80 行
object AppLog {
    private val lines = ArrayDeque<String>()
    private val fmt = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")

    fun add(msg: String) {
        val m = msg.trim()
        if (m.isEmpty()) return
        synchronized(lines) {
            lines.addLast("${LocalDateTime.now().format(fmt)}  $m")
            while (lines.size > 80) lines.removeFirst()
        }
    }

    /**
     * Copying under the same lock lets callers iterate while add keeps running.
     */
    fun snapshot(): List<String> = synchronized(lines) { lines.toList() }
}
