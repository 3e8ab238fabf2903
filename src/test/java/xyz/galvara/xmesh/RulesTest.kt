/*
 * Unit checks of the pure rules: route parsing, the peer JSON and VPN routes MeshPlan builds,
 * transfer texts, Store, AppLog's cap and TrafficChart's rates. pc is an online, exit-capable peer
 * whose routes include a default route and a malformed entry; tab is offline with one route.
 */
package xyz.galvara.xmesh

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RulesTest : AppTest() {
    private val pc = Peer("pc", "10.0.0.2", "1.2.3.4:51820", "k", true, "在线", "", id = "p1", exitNode = true,
        routes = listOf("192.168.1.0/24", "0.0.0.0/0", "bad"))
    private val tab = Peer("tab", "10.0.0.3", "", "k2", false, "离线", "", id = "p2", routes = listOf("10.8.0.0/16"))

    @Test fun routeSpecsParseOnlyIpv4Cidrs() {
        // Surrounding spaces are trimmed, and a bare address counts as /32.
        assertEquals(RouteSpec("10.1.0.0", 16), RouteSpec.parse(" 10.1.0.0/16 "))
        assertEquals(RouteSpec("1.2.3.4", 32), RouteSpec.parse("1.2.3.4"))
        // Rejected inputs: empty, /0, a prefix above 32 or not a number, fewer than four octets,
        // and an octet above 255.
        for (bad in listOf("", "0.0.0.0/0", "1.2.3.4/33", "1.2.3.4/x", "1.2.3/8", "256.1.1.1/8")) assertNull(RouteSpec.parse(bad))
    }

    @Test fun peerJsonKeepsRoutesButNoDefaultAndMarksOnlyACapableExit() {
        val json = JSONArray(MeshPlan.peerJson(listOf(pc, tab), "p1"))
        val routes = json.getJSONObject(0).getJSONArray("routes")
        assertEquals(1 to "192.168.1.0/24", routes.length() to routes.getString(0))
        assertEquals(true, json.getJSONObject(0).optBoolean("exit"))
        // tab is not exit-capable, so even when chosen it gets no exit key.
        assertEquals(false, JSONArray(MeshPlan.peerJson(listOf(tab), "p2")).getJSONObject(0).has("exit"))
    }

    @Test fun vpnRoutesCoverPeersTheirRoutesAndAllIpv4OnlyThroughAnExit() {
        val split = listOf("10.0.0.2/32", "192.168.1.0/24", "10.0.0.3/32", "10.8.0.0/16")
        // The order is each peer's /32 followed by its routes.
        assertEquals(split, MeshPlan.vpnRoutes("10.0.0.1", listOf(pc, tab), "").map { it.toString() })
        // The peer holding the own address is left out, and choosing tab, which is not
        // exit-capable, adds no full-range routes.
        assertEquals(split - "10.0.0.3/32", MeshPlan.vpnRoutes("10.0.0.3", listOf(pc, tab), "p2").map { it.toString() })
        // Choosing exit-capable pc appends the two /1 halves.
        assertEquals(split + "0.0.0.0/1" + "128.0.0.0/1", MeshPlan.vpnRoutes("10.0.0.1", listOf(pc, tab), "p1").map { it.toString() })
    }

    @Test fun transferTextsUseDecimalUnitsAndStatusFirst() {
        // Units step by thousands, not 1024: 2000 is 2 KB, 1_536_000 is 1.5 MB and 3_240_000_000
        // is 3.2 GB, with one decimal.
        assertEquals(listOf("999 B", "2 KB", "1.5 MB", "3.2 GB"), listOf(999L, 2000L, 1_536_000L, 3_240_000_000L).map(TransferText::bytes))
        // 1500.9 B/s rounds to 1.5 KB/s.
        assertEquals("1.5 KB/s", TransferText.rate(1500.9))
        assertEquals("已取消 a  1 KB / 2 KB", TransferText.line(Transfer("1", "a", "p", "send", 1000, 2000, "cancelled")))
        assertEquals("传输失败 a  0 B / 2 KB  断了", TransferText.line(Transfer("1", "a", "p", "recv", 0, 2000, "error", "断了")))
        assertEquals("对方发来 a  0 B / 2 KB", TransferText.line(Transfer("1", "a", "p", "recv", 0, 2000, "waiting")))
    }

    @Test fun storeKeepsSessionAndSettingsApart() {
        val store = Store(RuntimeEnvironment.getApplication())
        val s = session()
        store.save(s); store.setUseExitId("p1"); store.setAutoReceive(true)
        assertEquals(s, store.load())
        store.clear()
        assertNull(store.load())
        // clear removes the session but keeps the exit choice and the auto-receive setting.
        assertEquals("p1" to true, store.useExitId() to store.autoReceive())
        RuntimeEnvironment.getApplication().getSharedPreferences("xmesh", 0).edit().putString("session", """{"username":"a"}""").commit()
        // A stored session that is missing fields loads as null.
        assertNull(store.load())
    }

    @Test fun appLogKeepsTheNewest80Lines() {
        repeat(85) { AppLog.add("line $it") }
        AppLog.add("   ")
        val lines = AppLog.snapshot()
        assertEquals(80, lines.size)
        assertEquals(true, lines.first().endsWith("line 5") && lines.last().endsWith("line 84"))
    }

    @Test fun trafficChartRatesAreDeltasOfTheLastTwoSamples() {
        val chart = TrafficChart(RuntimeEnvironment.getApplication(), null)
        chart.setCounters(longArrayOf(100, 250, 200), longArrayOf(0, 10, 30))
        // rx fell from 250 to 200 and reads as 0, while tx rose from 10 to 30 and reads 20;
        // earlier samples are ignored.
        assertEquals(0.0 to 20.0, chart.latestRates())
        chart.setCounters(longArrayOf(100), longArrayOf(5))
        // One sample gives no delta, so both rates are 0.
        assertEquals(0.0 to 0.0, chart.latestRates())
    }
}
