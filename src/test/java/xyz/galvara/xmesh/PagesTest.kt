/*
 * Checks page wiring. It covers which page shows with and without a stored session, and whether
 * every bottom-navigation item and every More sub-page opens its view. It also checks that both
 * register buttons open the sign-up site, that the log page shows AppLog, and the preview mode
 * that renders a page from MainActivity.preview alone.
 */
package xyz.galvara.xmesh

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PagesTest : AppTest() {
    private val nav get() = app.findViewById<BottomNavigationView>(R.id.bottomNav)

    @Test fun startShowsLoginWithoutSessionAndDashboardWithOne() {
        launch()
        assertNotNull(app.findViewById(R.id.loginButton))
        // Navigation stays hidden until the user is signed in.
        assertEquals(View.GONE, nav.visibility)
        launch(session(ip = "127.0.0.7"))
        assertEquals("127.0.0.7", text(R.id.dashIp))
        assertEquals(View.VISIBLE, nav.visibility)
    }

    @Test fun bottomNavigationAndMorePageOpenEveryPage() {
        launch(session())
        for ((item, view) in listOf(R.id.nav_devices to R.id.deviceList, R.id.nav_topo to R.id.topo,
                R.id.nav_files to R.id.transferList, R.id.nav_more to R.id.openConfig, R.id.nav_dash to R.id.dashIp)) {
            // Selecting an item switches the page synchronously, so the view is there without
            // settling.
            nav.selectedItemId = item
            assertNotNull(app.findViewById(view))
        }
        for ((button, view) in listOf(R.id.openConfig to R.id.configAccount, R.id.openAdvanced to R.id.exitSpinner,
                R.id.openLogs to R.id.logText)) {
            nav.selectedItemId = R.id.nav_more
            click(button)
            assertNotNull(app.findViewById(view))
            // Sub-pages opened from More keep the More item selected.
            assertEquals(R.id.nav_more, nav.selectedItemId)
        }
    }

    @Test fun registerButtonsOnLoginAndConfigOpenTheSignUpPage() {
        launch()
        click(R.id.registerButton)
        launch(session())
        nav.selectedItemId = R.id.nav_more
        click(R.id.openConfig); click(R.id.registerButton)
        val app = RuntimeEnvironment.getApplication()
        // The sequence drains started activities until none is left and keeps only view intents,
        // so each of the two clicks must have produced one.
        val views = generateSequence { org.robolectric.Shadows.shadowOf(app).nextStartedActivity }
            .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toList()
        assertEquals(List(2) { MeshApi.REGISTER_SITE }, views)
    }

    @Test fun logsPageShowsAppLog() {
        AppLog.add("peer joined")
        launch(session())
        nav.selectedItemId = R.id.nav_more
        click(R.id.openLogs)
        assertTrue(text(R.id.logText).endsWith("peer joined"))
    }

    @Test fun previewRendersItsFieldsIntoABitmap() {
        MainActivity.preview = MainActivity.Preview("devices", loggedIn = true, deviceName = "pixel",
            virtualIp = "100.64.0.2", peers = listOf(Peer("nas", "100.64.0.3", "", "", true, "在线", "")))
        launch()
        assertTrue(page().contains("（本机）pixel") && page().contains("100.64.0.2") && page().contains("nas"))
        val bitmap = app.renderTestBitmap()
        assertEquals(app.resources.displayMetrics.widthPixels, bitmap.width)
        // The bitmap spans the screen width and the full measured height of the scroll content,
        // not just the visible part.
        assertEquals(app.findViewById<ScrollView>(R.id.pageRoot).getChildAt(0).measuredHeight, bitmap.height)
    }
}
