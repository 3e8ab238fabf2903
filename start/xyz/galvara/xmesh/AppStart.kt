package xyz.galvara.xmesh

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import xyz.galvara.xmesh.stubs.ControlPlane

// The app's start on this machine, where Robolectric is the phone: starts the control-plane
// stand-in on 127.0.0.1, points the app at it, starts MainActivity as the launcher does and prints
// what the first page shows. Run by the README's start command, not by its test command.
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val plane = ControlPlane(File("stubs/control-plane.txt").readText(), "127.0.0.")
        System.setProperty("xmesh.control", plane.url())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(shown(activity.findViewById(R.id.pageRoot)).joinToString("\n", "---- xmesh ----\n"))
    }

    private fun shown(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        v is EditText -> listOf("[${v.hint}]")
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
