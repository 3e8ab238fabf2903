/*
 * Turns cumulative rx/tx byte counters into per-interval deltas and draws them as overlapping
 * bars, with download behind and upload on top. setCounters rebuilds both delta arrays and
 * invalidates, and onDraw and latestRates read those arrays. Both series share one scale so their
 * heights compare directly.
 */
package xyz.galvara.xmesh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/** 迷你流量图：上/下行柱状，按采样重叠绘制。 */
class TrafficChart(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var down: DoubleArray = doubleArrayOf()
    private var up: DoubleArray = doubleArrayOf()
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1C241C.toInt() }
    private val dn = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3DDC84.toInt() }
    private val upP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF7EB6FF.toInt() }

    /** 由累计字节求相邻增量（≥2 个采样点输出 size-1 段速率）。 */
    fun setCounters(rx: LongArray, tx: LongArray) {
        // Samples beyond the shorter array are ignored, so down and up always have equal length.
        val n = minOf(rx.size, tx.size)
        if (n < 2) { down = doubleArrayOf(); up = doubleArrayOf(); invalidate(); return }
        // Negative deltas, such as after a counter reset, become 0: rx [100, 250, 40] gives [150,
        // 0].
        down = DoubleArray(n - 1) { (rx[it + 1] - rx[it]).coerceAtLeast(0).toDouble() }
        up = DoubleArray(n - 1) { (tx[it + 1] - tx[it]).coerceAtLeast(0).toDouble() }
        invalidate()
    }

    /**
     * Returns the newest (download, upload) interval, or zeros when fewer than two samples were
     * given.
     */
    fun latestRates(): Pair<Double, Double> =
        if (down.isEmpty()) 0.0 to 0.0 else down.last() to up.last()

    override fun onDraw(canvas: Canvas) {
        val r = resources.displayMetrics.density * 12
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), r, r, bg)
        if (down.isEmpty()) return
        // Scale is the largest delta in either series, floored at 1.0 so all-zero data never
        // divides by zero; the !! holds because down is non-empty and up has the same size.
        val maxV = max(1.0, down.maxOrNull()!!.coerceAtLeast(0.0).let { maxOf(it, up.maxOrNull()!!.coerceAtLeast(0.0)) })
        val pad = resources.displayMetrics.density * 10
        val gap = resources.displayMetrics.density * 3
        // Width left after padding and gaps is split evenly across the bars, with a 2px minimum.
        val bw = ((width - pad * 2 - gap * (down.size - 1)) / down.size).coerceAtLeast(2f)
        for (i in down.indices) {
            val x = pad + i * (bw + gap)
            // Download bars keep at least 2px so zero intervals stay visible, while upload bars
            // are drawn only when taller than 1px.
            val dh = (down[i] / maxV * (height - pad * 2)).toFloat().coerceAtLeast(2f)
            val uh = (up[i] / maxV * (height - pad * 2)).toFloat()
            canvas.drawRect(x, height - pad - dh, x + bw, height - pad, dn)
            if (uh > 1f) canvas.drawRect(x, height - pad - uh, x + bw, height - pad, upP)
        }
    }
}
