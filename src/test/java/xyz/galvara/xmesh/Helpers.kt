/*
 * Base for the Robolectric tests. It clears process-wide state before each test, runs a
 * ControlPlane that the app reaches through the xmesh.control property, and offers steps that act
 * as the user and the system. settle is the wait every helper leans on, since network work
 * finishes off the main thread.
 */
package xyz.galvara.xmesh

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.android.material.bottomnavigation.BottomNavigationView
import xyz.galvara.xmesh.stubs.ControlPlane
import xyz.galvara.xmesh.tunnel.Tunnel

// Starts the app as the launcher does and plays the user's and the system's part.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: MainActivity
    var plane: ControlPlane? = null

    /**
     * preview, running and FileDrop are process-wide and would otherwise leak from one test into
     * the next.
     */
    @Before fun clean() { MainActivity.preview = null; MeshVpnService.running = false; FileDrop.stop() }

    @After fun stopPlane() { plane?.stop(); FileDrop.stop() }

    fun startPlane(config: String) {
        // Device addresses come from the 127.0.0. prefix, so test peers can bind real loopback
        // sockets on them.
        plane = ControlPlane(config, "127.0.0.").also { System.setProperty("xmesh.control", it.url()) }
    }

    fun launch(session: Session? = null): MainActivity {
        // Saving first makes the activity start already signed in.
        session?.let { Store(RuntimeEnvironment.getApplication()).save(it) }
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return app
    }

    /** Runs the main looper, its clock 50 ms on each turn, until [done] holds (Dispatchers.IO needs a wait). */
    fun settle(done: () -> Boolean = { true }) {
        // At most 400 turns, each moving the looper clock 50 ms and then sleeping 20 ms, so a wait
        // gives up after about 8 seconds of sleep and 20 seconds of looper time; the default
        // condition returns after one turn.
        repeat(400) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (done()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    fun text(id: Int) = app.findViewById<TextView>(id).text.toString()
    fun type(id: Int, s: String) = app.findViewById<EditText>(id).setText(s)
    /**
     * Every click settles once so that work posted to the main looper runs.
     */
    fun click(id: Int) { app.findViewById<View>(id).performClick(); settle() }

    /** Every text the current page shows. */
    fun page(v: View = app.findViewById(R.id.pageRoot)): String = when (v) {
        is ViewGroup -> (0 until v.childCount).joinToString("\n") { page(v.getChildAt(it)) }
        is TextView -> v.text.toString()
        else -> ""
    }

    /** Plays the system: runs the VPN service the app started (CONNECT or DISCONNECT). */
    fun serviceStarted(): Intent {
        var i: Intent? = null
        // Robolectric only records started services, so the intent is taken from that queue and
        // run through onStartCommand here.
        settle { shadowOf(app).nextStartedService?.also { i = it } != null }
        Robolectric.buildService(MeshVpnService::class.java, i).create().startCommand(0, 1)
        return i!!
    }

    /**
     * Public keys of every device this test registers, in order.
     */
    val keys = mutableListOf<String>()

    /** Another device signing in, as its own app would. */
    fun device(name: String, user: String = "alice", pass: String = "a-pass") =
        MeshApi.registerDevice(user, pass, "", name, Tunnel.publicFromPrivate(Tunnel.generatePrivateKey()).also { keys += it }, "")

    fun login(pass: String = "a-pass", invite: String = "") {
        launch()
        type(R.id.username, "alice"); type(R.id.password, pass); type(R.id.deviceName, "phone"); type(R.id.invite, invite)
        click(R.id.loginButton)
        // Done when the login page is gone or its message has moved past the in-progress text.
        settle { app.findViewById<View>(R.id.loginMessage)?.let { text(R.id.loginMessage) != "正在登录…" } ?: true }
    }

    fun nav(item: Int) { app.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = item }

    /**
     * A fixed base64 key used for both key fields of session().
     */
    val KEY = "A".repeat(43) + "="

    fun session(token: String = "t", ip: String = "127.0.0.9") =
        Session("alice", "pixel", "d1", KEY, KEY, token, ip, "", "alice", "owner", true)
}
