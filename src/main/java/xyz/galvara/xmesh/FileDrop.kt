/*
 * Sends and receives files between peers over direct TCP on one fixed port, using one thread per
 * transfer. listen binds a server on the given address and hands each connection to incoming.
 * incoming checks the source against allowed, parses the header, then waits for accept, reject,
 * cancel or a timeout before streaming into the inbox. send connects, writes the header and
 * streams only after the peer answers 1. Both sides record progress and status on a Transfer kept
 * in items for list(), and they poll per-id AtomicBoolean flags that accept, reject and cancel set
 * from other threads.
 */
package xyz.galvara.xmesh

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

// 点对点文件传输，纯 TCP 直连。
// 线格式（大端）：
//   header: b"XYDZ" + 1(1) + 1(1) + nameLen(2) + name(UTF-8，最多 400 字节) + size(8)
//   响应: 1 字节 accept(1)/reject(0)
//   数据: 原样 size 字节，按 32KB 块读写
object FileDrop {
    const val PORT = 47321
    private val items = ConcurrentHashMap<String, Transfer>()
    /**
     * Holds only incoming transfers that are waiting for a user choice; the wait loop in incoming
     * ends once its entry is removed or replaced.
     */
    private val decisions = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Stop flags are set by cancel and checked before each chunk and during the wait.
     */
    private val stops = ConcurrentHashMap<String, AtomicBoolean>()
    private var server: ServerSocket? = null
    @Volatile var auto = false  // 自动接收，跳过弹窗
    /**
     * Read on every new connection, so a change applies to the next incoming transfer.
     */
    var allowed: () -> Set<String> = { emptySet() }  // 允许的 peer 地址集合，空=拒绝所有传入
    var inbox: File? = null

    fun listen(ip: String, dir: File) {
        inbox = dir
        val s = server
        // Calling again with the same address while open only updates inbox.
        if (s != null && !s.isClosed && s.inetAddress.hostAddress == ip) return // 已在该网卡监听
        server?.close()
        thread {
            var bound = false
            try {
                // bound is set only after the bind succeeds, so the exception that accept throws
                // when stop() closes the socket is not logged.
                val ss = ServerSocket(PORT, 20, InetAddress.getByName(ip)); server = ss; bound = true
                while (!ss.isClosed) {
                    val sock = ss.accept()
                    // A peer that drops the connection ends only its own thread.
                    thread { try { incoming(sock) } catch (_: IOException) {} }
                }
            } catch (e: Exception) { if (!bound) AppLog.add("文件接收没有启动：${e.message}") }
        }
    }

    fun stop() { try { server?.close() } catch (_: Exception) {}; server = null }

    fun list(): List<Transfer> = items.values.toList()

    /**
     * Removing the entry makes a repeated accept or reject a no-op and signals the waiting loop
     * through the identity check.
     */
    fun accept(id: String) { decisions.remove(id)?.set(true) }

    fun reject(id: String) { decisions.remove(id)?.set(false) }

    fun cancel(id: String) {
        stops[id]?.set(true)
        // The entry is not removed here; the stop flag is what ends the wait, and the answer byte
        // is then 0.
        decisions[id]?.set(false)
        // Finished, rejected or failed transfers keep their status.
        items[id]?.let { if (it.status == "waiting" || it.status == "active") it.status = "cancelled" }
    }

    // 发送文件：调用方提供输入流和总大小，对端确认后开始传输
    fun send(ip: String, name: String, input: InputStream, size: Long) {
        val id = UUID.randomUUID().toString().take(8)
        val t = Transfer(id, name, ip, "send", 0, size, "active")
        val stop = AtomicBoolean(false)
        stops[id] = stop; items[id] = t
        thread {
            try {
                Socket(ip, PORT).use { sock ->
                    val out = sock.getOutputStream()
                    writeHeader(out, name, size)
                    val resp = ByteArray(1)
                    // A closed stream (-1) or any byte other than 1 counts as a refusal.
                    if (sock.getInputStream().read(resp) != 1 || resp[0] != 1.toByte()) {
                        t.status = "rejected"; t.error = "对方拒绝接收"; return@thread
                    }
                    val buf = ByteArray(32768)
                    var left = size
                    while (left > 0) {
                        if (stop.get()) { t.status = "cancelled"; return@thread }
                        // minOf stops a read from going past the declared size: for 70000 bytes
                        // the reads are 32768, 32768 and 4464.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        // An input shorter than the declared size ends as an error.
                        if (n < 0) throw IllegalStateException("连接中断")
                        out.write(buf, 0, n); t.done += n; left -= n
                    }
                    t.status = "done"
                }
            } catch (e: Exception) { t.status = "error"; t.error = e.message ?: "连接中断" }
            finally { input.close() }
        }
    }

    private fun incoming(sock: Socket) = sock.use { s ->
        val from = s.inetAddress.hostAddress ?: return@use
        if (from !in allowed()) return@use
        val inp = s.getInputStream()
        val header = ByteArray(8)
        if (!readFully(inp, header)) return@use
        if (!header.copyOfRange(0, 4).contentEquals("XYDZ".toByteArray()) || header[4] != 1.toByte() || header[5] != 1.toByte()) return@use
        // A big-endian 16-bit length, so up to 65535 bytes may be read here.
        val nameLen = (header[6].toInt() and 0xff) shl 8 or (header[7].toInt() and 0xff)
        val nameBytes = ByteArray(nameLen)
        if (!readFully(inp, nameBytes)) return@use
        val szHdr = ByteArray(8)
        if (!readFully(inp, szHdr)) return@use
        // Eight big-endian bytes, e.g. 00 00 00 00 00 01 00 00 gives 65536.
        var size = 0L; for (b in szHdr) size = size shl 8 or (b.toLong() and 0xff)
        val id = UUID.randomUUID().toString().take(8)
        val t = Transfer(id, String(nameBytes), from, "recv", 0, size, "waiting")
        val stop = AtomicBoolean(false); stops[id] = stop; items[id] = t
        val decision = AtomicBoolean(auto) // 自动接收预设 accept 跳过弹窗
        if (!auto) {
            decisions[id] = decision
            val deadline = System.currentTimeMillis() + 90_000
            // Polls every 200 ms for at most 90 seconds; on a timeout the decision stays false and
            // the sender gets 0.
            while (decisions[id] === decision && !stop.get() && System.currentTimeMillis() - deadline < 0) Thread.sleep(200)
        }
        if (stop.get()) { t.status = "cancelled"; try { s.getOutputStream().write(byteArrayOf(0)) } catch (_: Exception) {}; return@use }
        val accepted = decision.get()
        try { s.getOutputStream().write(if (accepted) byteArrayOf(1) else byteArrayOf(0)) }
        catch (e: IOException) { t.status = "error"; t.error = "连接中断"; return@use }
        if (!accepted) { t.status = "rejected"; t.error = "已拒绝"; return@use }
        val inboxDir = inbox ?: return@use
        inboxDir.mkdirs()
        // Only the text after the last '/' is used, and an existing file of that name is
        // truncated.
        val out = FileOutputStream(File(inboxDir, String(nameBytes).substringAfterLast('/')))
        val buf = ByteArray(32768)
        var left = size
        t.status = "active"
        try {
            while (left > 0) {
                if (stop.get()) { t.status = "cancelled"; return@use }
                val n = inp.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) { t.status = "error"; t.error = "连接中断，文件没有收完"; return@use }
                out.write(buf, 0, n); t.done += n; left -= n
            }
        } catch (e: IOException) { t.status = "error"; t.error = "连接中断，文件没有收完"; return@use }
        finally { out.close() }
        t.status = "done"
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops, and it returns false if
     * the stream ends first.
     */
    private fun readFully(inp: InputStream, buf: ByteArray): Boolean {
        var got = 0
        while (got < buf.size) {
            val n = inp.read(buf, got, buf.size - got)
            if (n < 0) return false
            got += n
        }
        return true
    }

    private fun writeHeader(out: OutputStream, name: String, size: Long) {
        // The name is cut to 400 bytes so that its length fits the two length bytes.
        val np = name.toByteArray().take(400).toByteArray()
        val msg = ByteArray(16 + np.size)
        "XYDZ".toByteArray().copyInto(msg)
        msg[4] = 1; msg[5] = 1
        msg[6] = (np.size shr 8).toByte(); msg[7] = np.size.toByte()
        np.copyInto(msg, 8)
        // Fills the last 8 bytes from the end backwards, which puts the size in big-endian order.
        var v = size; for (i in 7 downTo 0) { msg[8 + np.size + i] = (v and 0xff).toByte(); v = v shr 8 }
        out.write(msg)
    }
}
