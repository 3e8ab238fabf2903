/*
 * Exercises FileDrop in both directions over real loopback sockets, with the test playing the
 * remote peer. A sending peer writes a header, waits for a one-byte verdict and then streams the
 * 70000 test bytes, optionally stopping part way or resetting the connection. A receiving peer
 * reads the header, answers with a verdict and captures everything that follows. PickedFiles plays
 * the system file picker so the app can open a chosen file by content URI, and outcomes are
 * checked through the transfer list text and the inbox folder.
 */
package xyz.galvara.xmesh

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the system's file picker hands out: content://files/<path> ending in an opaque id, its length, display name photo.jpg. */
class PickedFiles : ContentProvider() {
    override fun openAssetFile(uri: Uri, mode: String) = File(uri.path!!).let {
        AssetFileDescriptor(ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY), 0, it.length())
    }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("photo.jpg")) }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

class FilesTest : AppTest() {
    /**
     * Seed 7 gives the same 70000 bytes on every run; in decimal units that shows as 70 KB.
     */
    private val data = Random(7).nextBytes(70000)

    @Before fun plane() = startPlane("account alice a-pass")

    /**
     * Magic text, three fixed bytes, the name length as one byte, the name, then the size as 8
     * big-endian bytes; for 70000 the last three of those are 0x01, 0x11 and 0x70.
     */
    private fun header(name: String, size: Long) = "XYDZ".toByteArray() + byteArrayOf(1, 1, 0, name.length.toByte()) +
        name.toByteArray() + ByteArray(8) { (size shr (56 - 8 * it)).toByte() }

    /** A peer's receiving end: answers [answer] to the header and keeps every byte that comes. */
    private fun receivingPeer(ip: String, answer: Int): CompletableFuture<ByteArray> {
        // Bound before returning, so the socket is already listening when the app connects;
        // backlog 1 and a single accept mean one connection per call.
        val server = ServerSocket(FileDrop.PORT, 1, InetAddress.getByName(ip))
        return CompletableFuture.supplyAsync {
            server.use { it.accept().use { s ->
                val head = ByteArray(16 + 8); DataInputStream(s.getInputStream()).readFully(head)
                s.getOutputStream().write(answer)
                head + s.getInputStream().readAllBytes()
            } }
        }
    }

    /** A peer sending to the app: header, then once accepted the data, [cut] bytes before [resume]. */
    private fun sendingPeer(name: String, to: String, from: String = "127.0.0.1", cut: Int = data.size,
                            resume: CompletableFuture<Unit>? = null, reset: Boolean = false) = CompletableFuture.supplyAsync {
        Socket().use { s ->
            if (reset) s.setSoLinger(true, 0)
            s.bind(InetSocketAddress(from, 0)); s.connect(InetSocketAddress(to, FileDrop.PORT))
            val out = s.getOutputStream()
            out.write(header(name, data.size.toLong()))
            // The result is the verdict byte, or -1 if the app closes without answering. Data is
            // sent only on 1, and with a resume future the sender blocks after cut bytes until
            // that future completes.
            s.getInputStream().read().also { if (it == 1) { out.write(data, 0, cut); resume?.get(); resume?.let { out.write(data, cut, data.size - cut) } } }
        }
    }

    /**
     * Buttons are found by label anywhere under the transfer list, and settle retries until one
     * appears, since rows arrive asynchronously.
     */
    private fun press(label: String) = settle {
        fun find(v: View): View? = if (v is Button && v.text == label) v else
            (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(app.findViewById(R.id.transferList))?.performClick() != null
    }

    @Test fun sendsAChosenFileToAnOnlinePeer() {
        login()
        nav(R.id.nav_files)
        click(R.id.sendFile)
        // Sending with no file chosen is refused before any peer is checked.
        assertEquals("请选择文件", text(R.id.fileMessage))
        // The name 1042 is opaque; the shown name comes from the provider query.
        val file = File(app.cacheDir, "1042").apply { writeBytes(data) }
        Robolectric.setupContentProvider(PickedFiles::class.java, "files")
        click(R.id.pickFile)
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://files" + file.path)))
        assertEquals("已选择 photo.jpg  70 KB", text(R.id.chosenFile))
        click(R.id.sendFile)
        // alice-pc is not registered yet, so there is no online peer to choose.
        assertEquals("请选择在线设备", text(R.id.fileMessage))

        val peer = receivingPeer(device("alice-pc").virtualIp, 1)
        // Advancing the clock 5 seconds triggers a refresh so alice-pc reaches the peer spinner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        settle { app.findViewById<Spinner>(R.id.peerSpinner).selectedItem.toString().startsWith("alice-pc") }
        click(R.id.sendFile)
        assertArrayEquals(header("photo.jpg", 70000) + data, peer.get())
        settle { page().contains("已发送 photo.jpg  70 KB / 70 KB") }

        // A second listener on the same address answers 0, which the row shows as refused.
        val refusing = receivingPeer("127.0.0.2", 0)
        click(R.id.sendFile)
        refusing.get()
        settle { page().contains("已拒绝 photo.jpg") }
    }

    @Test fun receivesWithAcceptRejectCancelAndAutoReceive() {
        val peerIp = device("alice-pc").virtualIp
        login()
        nav(R.id.nav_files)
        serviceStarted()
        val me = Store(app).load()!!.virtualIp
        val accepted = sendingPeer("a.bin", me)
        press("接收")
        assertEquals(1, accepted.get(5, TimeUnit.SECONDS))
        settle { page().contains("已接收 a.bin  70 KB / 70 KB") }
        assertArrayEquals(data, File(app.filesDir, "inbox/a.bin").readBytes())

        val rejected = sendingPeer("b.bin", me)
        press("拒绝")
        assertEquals(0, rejected.get())
        settle { page().contains("已拒绝 b.bin") }

        val resume = CompletableFuture<Unit>()
        // This sender stops at 40000 bytes and waits, holding the row at 40 KB of 70 KB until it
        // is cancelled; completing resume afterwards lets the sender thread finish.
        sendingPeer("c.bin", me, cut = 40000, resume = resume)
        press("接收")
        settle { page().contains("正在接收 c.bin  40 KB / 70 KB") }
        press("取消")
        settle { page().contains("已取消 c.bin") }
        resume.complete(Unit)

        click(R.id.autoReceive)
        launch()
        // The toggle is stored and, on the next launch, also pushed into FileDrop.auto.
        assertTrue(Store(app).autoReceive() && FileDrop.auto)
        // Waits until the relaunched dashboard has loaded both devices as online before sending.
        settle { text(R.id.dashOnline) == "2/2" }
        // Answered 1 without any button press, since auto receive is on.
        assertEquals(1, sendingPeer("d.bin", me).get())
        settle { File(app.filesDir, "inbox/d.bin").length() == 70000L }
        assertEquals("127.0.0.1", peerIp)
    }

    @Test fun receiverAnswersNoStrangerAndMarksACutTransfer() {
        FileDrop.allowed = { setOf("127.0.0.1") }
        FileDrop.auto = true
        FileDrop.listen("127.0.0.6", File(createTempDir(), "inbox"))
        settle { runCatching { Socket("127.0.0.6", FileDrop.PORT).close() }.isSuccess }
        assertEquals(-1, sendingPeer("s.bin", "127.0.0.6", from = "127.0.0.8").get())
        // Closing normally after 40000 of 70000 bytes is reported as an error with the
        // interrupted-connection text.
        sendingPeer("e.bin", "127.0.0.6", cut = 40000).get()
        settle { FileDrop.list().any { it.name == "e.bin" && it.status == "error" && it.error == "连接中断，文件没有收完" } }
        // A reset in the middle of a transfer must also end as an error.
        sendingPeer("r.bin", "127.0.0.6", cut = 40000, reset = true).get()
        settle { FileDrop.list().any { it.name == "r.bin" && it.status == "error" } }
    }
}
