/*
 * Drives the signed-in screens end to end against a ControlPlane holding two accounts, one
 * exit-capable device and two advertised routes. Other devices register through MeshApi with
 * device(), and the phone signs in through the login page. Assertions read the rendered text, the
 * stored Session, the clipboard, the canvas calls and the intents sent to MeshVpnService. Two
 * tests call private MeshApi methods by reflection to pin down peer ordering and error wording.
 */
package xyz.galvara.xmesh

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Spinner
import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.galvara.xmesh.tunnel.Tunnel

class ControlTest : AppTest() {
    @Before fun plane() = startPlane("""
        account alice a-pass Alice
        account bob b-pass Bob
        exit alice-pc
        route alice-pc 192.168.9.0/24
        route alice-nas 10.9.0.0/16""")

    /**
     * The config, advanced and log pages are reached through buttons on the More tab.
     */
    private fun open(button: Int) { nav(R.id.nav_more); click(button) }

    /**
     * Checks run in order: empty fields, wrong password, bad invite, then a good sign-in that must
     * store a key pair whose public half derives from the private one.
     */
    @Test fun signInChecksFieldsAndCredentialsThenRegistersAndConnects() {
        launch()
        click(R.id.loginButton)
        assertEquals("请填写用户名和密码", text(R.id.loginMessage))
        login(pass = "wrong")
        assertEquals("用户名或密码不正确。", text(R.id.loginMessage))
        login(invite = "nocode")
        assertEquals("invalid invite code", text(R.id.loginMessage))
        login()
        // With no other device registered, the phone takes the first address the plane hands out.
        assertEquals("127.0.0.1", text(R.id.dashIp))
        assertEquals("网络 · alice（所有者）", text(R.id.dashNetwork))
        val s = Store(app).load()!!
        assertEquals("127.0.0.1" to Tunnel.publicFromPrivate(s.privateKey), s.virtualIp to s.publicKey)
        assertEquals("127.0.0.1", serviceStarted().getStringExtra("address"))
    }

    @Test fun dashboardShowsDeviceNetworkAndPeers() {
        device("alice-pc"); device("alice-nas")
        login()
        assertEquals(listOf("phone", "0.7.2", "2/3", "未使用", "已接收 2 条"),
            listOf(R.id.dashName, R.id.dashVersion, R.id.dashOnline, R.id.dashExit, R.id.dashRoutes).map(::text))
        click(R.id.copyIp)
        assertEquals("127.0.0.3", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        click(R.id.goDevices)
        assertTrue(page().contains("alice-nas"))
        nav(R.id.nav_dash); click(R.id.goFiles)
        assertTrue(app.findViewById<View>(R.id.transferList) != null)
    }

    @Test fun refreshPicksUpNewPeersAndShowsServerErrors() {
        login()
        nav(R.id.nav_devices)
        device("alice-tab")
        // Moving the main looper clock on 5 seconds lets the periodic refresh run after alice-tab
        // has registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        settle { page().contains("alice-tab") }
        // Relaunching with a token the plane does not know must bring up the relogin message on
        // the dashboard.
        launch(session(token = "expired"))
        settle { text(R.id.dashMessage) == "登录已失效，请重新登录。" }
    }

    @Test fun devicesPageHasThisDeviceAndEveryPeer() {
        device("alice-pc"); device("alice-nas")
        login()
        nav(R.id.nav_devices)
        // One row for the phone plus one for each peer.
        assertEquals(3, app.findViewById<android.view.ViewGroup>(R.id.deviceList).childCount)
        assertTrue(page().contains("（本机）phone") && page().contains("电脑上的名字：alice-pc.xydzw"))
    }

    @Test fun topologyDrawsThisDeviceAndPeersInARing() {
        device("alice-pc"); device("alice-nas")
        login()
        nav(R.id.nav_topo)
        val canvas = Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888))
        app.findViewById<TopoView>(R.id.topo).apply { layout(0, 0, 600, 600) }.draw(canvas)
        val drawn = shadowOf(canvas)
        // Three circles, one per device; the labels come in name and address pairs, this device
        // first, then the peers in the asserted order.
        assertEquals(3, drawn.circlePaintHistoryCount)
        assertEquals(listOf("（本机）phone", "127.0.0.3", "alice-nas", "127.0.0.2", "alice-pc", "127.0.0.1"),
            (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text })
    }

    @Test fun configJoinsInvitesGoesBackAndLogsOut() {
        // The invite is made by bob's own device, so joining it moves the phone into bob's network
        // as a member.
        val code = MeshApi.createInvite(device("bob-pc", "bob", "b-pass").token)
        login()
        open(R.id.openConfig)
        click(R.id.joinButton)
        assertEquals("请填写邀请码", text(R.id.configMessage))
        type(R.id.joinInvite, code); click(R.id.joinButton)
        settle { text(R.id.configAccount).endsWith("网络 · bob（成员）") }
        click(R.id.inviteButton)
        // The invite message carries an eight-character word code.
        settle { text(R.id.configMessage).matches(Regex("邀请码 \\w{8} 。.*")) }
        nav(R.id.nav_devices)
        assertTrue(page().contains("bob-pc"))
        open(R.id.openConfig); click(R.id.personalButton)
        settle { text(R.id.configAccount).endsWith("网络 · alice（所有者）") }
        serviceStarted()
        // A refresh goes out and waits at the plane until the logout is done.
        synchronized(plane!!) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); click(R.id.logoutButton) }
        // Once the lock is released, the held refresh can finish; the wait lets it land so the
        // checks below run after it has met a logged-out app.
        Thread.sleep(500)
        assertEquals("xyz.galvara.xmesh.DISCONNECT", serviceStarted().action)
        assertNull(Store(app).load())
        assertTrue(app.findViewById<View>(R.id.loginButton) != null)
    }

    @Test fun advancedChoosesExitReconnectsAndListsRoutes() {
        val pc = device("alice-pc"); device("alice-nas")
        login()
        serviceStarted()
        open(R.id.openAdvanced)
        assertTrue(page().contains("alice-pc  192.168.9.0/24") && page().contains("alice-nas  10.9.0.0/16"))
        val spinner = app.findViewById<Spinner>(R.id.exitSpinner)
        // Index 1 is alice-pc, the only device the plane config marks as exit, as the stored exit
        // id confirms.
        assertEquals(2, spinner.adapter.count)
        spinner.setSelection(1); click(R.id.saveExit)
        assertEquals(pc.deviceId, Store(app).useExitId())
        val again = serviceStarted()
        // The two /1 routes together cover all of IPv4 while staying more specific than a default
        // route.
        assertTrue(again.getStringArrayExtra("routes")!!.toList().containsAll(listOf("0.0.0.0/1", "128.0.0.0/1")))
        val uapi = again.getStringExtra("uapi")!!
        // Each peer key is kept in base64, but the uapi text carries it as lowercase hex, two
        // digits per byte.
        for (k in keys) assertTrue(uapi.contains("public_key=" + Base64.getDecoder().decode(k).joinToString("") { "%02x".format(it) }))
        // Choosing an exit gives that peer the whole IPv4 range as allowed IPs.
        assertTrue(uapi.contains("allowed_ip=0.0.0.0/0"))
        nav(R.id.nav_dash)
        assertEquals("使用中", text(R.id.dashExit))
    }

    @Test fun peersSkipSelfAndSortOnlineFirstByName() {
        // parsePeers is private, so it is reached by reflection and called with the peer array and
        // this device's own virtual IP.
        val parse = MeshApi::class.java.getDeclaredMethod("parsePeers", JSONArray::class.java, String::class.java)
        parse.isAccessible = true
        val now = Instant.now()
        val arr = JSONArray("""[{"name":"zed","virtual_ip":"10.0.0.5","last_seen_at":"$now"},
            {"name":"old","virtual_ip":"10.0.0.6","last_seen_at":"${now.minusSeconds(600)}"},
            {"name":"new","virtual_ip":"10.0.0.7"}, {"name":"me","virtual_ip":"10.0.0.1","last_seen_at":"$now"},
            {"name":"amy","virtual_ip":"10.0.0.8","last_seen_at":"$now"}]""")
        @Suppress("UNCHECKED_CAST") val peers = parse.invoke(MeshApi, arr, "10.0.0.1") as List<Peer>
        assertEquals(listOf("amy 在线", "zed 在线", "new 已加入", "old 离线"), peers.map { "${it.name} ${it.status}" })
    }

    @Test fun serverErrorsBecomeReadableMessages() {
        val human = MeshApi::class.java.getDeclaredMethod("human", String::class.java).apply { isAccessible = true }
        // A blank error falls back to a generic failure text, and an unknown one such as busy
        // passes through unchanged.
        val cases = mapOf("Invalid Credentials" to "用户名或密码不正确。", "invalid token" to "登录已失效，请重新登录。",
            "radar unavailable" to "暂时连不上账号服务。", "同时在线设备已达 3 台上限" to "该账号同时在线设备已达 3 台上限，需授权后才能添加更多设备",
            " " to "请求失败", "busy" to "busy")
        cases.forEach { (err, shown) -> assertEquals(shown, human.invoke(MeshApi, err)) }
    }
}
