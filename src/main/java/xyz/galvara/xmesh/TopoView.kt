/*
 * Draws mesh members as circles spaced evenly on a ring, colored by online state and labeled with
 * name and IP. setNodes swaps in a new list and invalidates, and onDraw recomputes every position
 * from that list on each pass. Lines run from the self node to every other online node, but only
 * while the self node is online too.
 */
package xyz.galvara.xmesh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** 拓扑可视化：自绘，成员环形排列，本机与在线成员之间连线。 */
class TopoView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Only the first node with self set acts as the hub for lines.
     */
    data class Node(val name: String, val ip: String, val online: Boolean, val self: Boolean)

    private var nodes: List<Node> = emptyList()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFC5D2BC.toInt(); strokeWidth = resources.displayMetrics.density * 2
    }
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF2F9E62.toInt() }
    private val off = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFC8C2B4.toInt() }
    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1C2416.toInt(); textAlign = Paint.Align.CENTER
        textSize = resources.displayMetrics.scaledDensity * 12
    }
    private val ipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF667062.toInt(); textAlign = Paint.Align.CENTER
        textSize = resources.displayMetrics.scaledDensity * 11
    }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFBFCFB.toInt() }

    /**
     * Replaces the whole list rather than merging; invalidate schedules onDraw.
     */
    fun setNodes(items: List<Node>) { nodes = items; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val r = resources.displayMetrics.density * 12
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, bg)
        if (nodes.isEmpty()) return
        val cx = width / 2f; val cy = height / 2f
        // Ring radius is 32% of the shorter side, leaving room for the labels below each circle.
        val radius = min(width, height) * 0.32f
        val pts = nodes.mapIndexed { i, n ->
            val ang = -PI / 2 + 2 * PI * i / nodes.size
            n to Pair(cos(ang).toFloat() * radius + cx, sin(ang).toFloat() * radius + cy)
        }
        val self = pts.firstOrNull { it.first.self }
        // Lines are drawn before circles so the circles cover the line ends.
        pts.forEach { (n, p) ->
            if (self != null && !n.self && n.online && self.first.online)
                canvas.drawLine(self.second.first, self.second.second, p.first, p.second, line)
        }
        val nr = resources.displayMetrics.density * 18
        pts.forEach { (n, p) ->
            canvas.drawCircle(p.first, p.second, nr, if (n.online) on else off)
            // The self prefix is added before the 12-character cut, so it uses up part of the
            // name's length.
            val label = (if (n.self) "（本机）" + n.name else n.name).take(12)
            // Name baseline sits 16dp below the circle edge and the IP baseline 32dp below it.
            canvas.drawText(label, p.first, p.second + nr + resources.displayMetrics.density * 16, namePaint)
            canvas.drawText(n.ip, p.first, p.second + nr + resources.displayMetrics.density * 32, ipPaint)
        }
    }
}
