/*
 * Follows connecting from the dashboard button through the VPN consent dialog and MeshVpnService
 * to a running tunnel and FileDrop listener, then back again. ShadowTunnel and ShadowVpnBuilder
 * record what the service handed over.
 */
package xyz.galvara.xmesh

import android.app.Activity
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.galvara.xmesh.stubs.ShadowTunnel
import xyz.galvara.xmesh.stubs.ShadowVpnBuilder

class TunnelTest : AppTest() {
    @Test fun connectThroughConsentAndServiceThenDisconnect() {
        launch(session(ip = "127.0.0.5"))
        click(R.id.connectButton)
        val consent = shadowOf(app).nextStartedActivityForResult
        // Refusing consent must start no service.
        shadowOf(app).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertNull(shadowOf(app).nextStartedService)
        click(R.id.connectButton)
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        val connect = serviceStarted()
        assertEquals("xyz.galvara.xmesh.CONNECT", connect.action)
        assertTrue(MeshVpnService.running)
        assertEquals(connect.getStringExtra("uapi"), ShadowTunnel.running())
        // The config starts with the session private key in hex, followed by listen port 51820.
        assertTrue(ShadowTunnel.running()!!.startsWith("private_key=" + "0".repeat(64) + "\nlisten_port=51820"))
        assertEquals("127.0.0.5/32", ShadowVpnBuilder.lastInterface[0])
        // Once connected, FileDrop listens on the session address, which is checked by opening a
        // socket to it.
        settle { runCatching { Socket("127.0.0.5", FileDrop.PORT).close() }.isSuccess }
        // bind redraws the dashboard from the new running state.
        app.bind()
        assertEquals("已连接", text(R.id.dashPhase))
        assertEquals("断开连接", text(R.id.connectButton))

        click(R.id.connectButton)
        assertEquals("xyz.galvara.xmesh.DISCONNECT", serviceStarted().action)
        assertFalse(MeshVpnService.running)
        assertNull(ShadowTunnel.running())
        // After disconnect the port must stop accepting connections.
        settle { runCatching { Socket("127.0.0.5", FileDrop.PORT).close() }.isFailure }
        assertEquals("未连接", text(R.id.dashPhase))
    }

    @Test fun dashboardShowsRatesOfTheLastTwoSamples() {
        MainActivity.preview = MainActivity.Preview("dash", loggedIn = true,
            rx = longArrayOf(0, 1000, 2500), tx = longArrayOf(0, 100, 300))
        launch()
        // Rates come from the last two samples: 2500 minus 1000 gives 1.5 KB/s down, and 300 minus
        // 100 gives 200 B/s up.
        assertEquals("下载 1.5 KB/s　上传 200 B/s（来自隧道统计）", text(R.id.trafficText))
    }
}
