/*
 * Runs the VPN side of the app. A CONNECT intent builds the interface from the address, route and
 * bypass extras, hands its descriptor and the uapi text to Tunnel, protects the tunnel's sockets
 * and starts FileDrop on the address. A DISCONNECT intent tears all of that down and stops the
 * service. The companion flag running is the state other code reads, and it turns true only after
 * every connect step has succeeded.
 */
package xyz.galvara.xmesh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress

import xyz.galvara.xmesh.tunnel.Tunnel

// 系统 VPN 服务：MainActivity 发来 CONNECT（address / uapi / routes / bypass）或 DISCONNECT。
// 连接时建网卡、起隧道、开始接收文件；断开时全部停掉。
class MeshVpnService : VpnService() {
    private var iface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "xyz.galvara.xmesh.CONNECT" -> connect(intent)
            "xyz.galvara.xmesh.DISCONNECT" -> disconnect()
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed; a null or unknown action does nothing.
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        val address = intent.getStringExtra("address").orEmpty()
        // Goes to the foreground before any of the interface work, so the notification is up even
        // if connecting fails.
        goForeground()
        try {
            val builder = Builder().setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName(address), 32)
            // Entries that RouteSpec.parse rejects come back null and are skipped, not treated as
            // fatal.
            intent.getStringArrayExtra("routes")?.forEach { raw ->
                RouteSpec.parse(raw)?.let { builder.addRoute(InetAddress.getByName(it.ip), it.prefix) }
            }
            // Peers' endpoints and the control plane must stay outside the tunnel.
            if (Build.VERSION.SDK_INT >= 33) intent.getStringArrayExtra("bypass")?.forEach {
                // excludeRoute exists only from API 33, so on older systems the bypass list is
                // ignored.
                builder.excludeRoute(IpPrefix(InetAddress.getByName(it), 32))
            }
            // establish returns null when the app lacks VPN consent, and that case is sent down
            // the failure path below.
            val pfd = builder.establish() ?: throw IllegalStateException("无法建立 VPN 网卡")
            // A second CONNECT while running replaces the old tunnel and interface, stopping the
            // tunnel before its descriptor is closed.
            if (running) Tunnel.stop()
            iface?.close()
            iface = pfd
            // Tunnel gets only the descriptor number while iface keeps ownership, so iface must
            // stay open for as long as the tunnel runs.
            Tunnel.start(pfd.fd.toLong(), intent.getStringExtra("uapi").orEmpty())
            // The tunnel's own sockets must not loop back into the tunnel.
            Tunnel.socketFDs().split(",").mapNotNull { it.trim().toIntOrNull() }.forEach { protect(it) }
            // Incoming files land in filesDir/inbox, and the listener binds to the tunnel address.
            FileDrop.listen(address, File(filesDir, "inbox"))
            running = true
            AppLog.add("隧道已连接 $address")
        } catch (e: Exception) {
            // Any exception from name lookup, establish, the tunnel or the listener leaves running
            // false and only logs the message.
            running = false
            AppLog.add("隧道启动失败：${e.message}")
        }
    }

    private fun disconnect() {
        Tunnel.stop()
        FileDrop.stop()
        // Close errors are swallowed so the service still clears its state and stops.
        try { iface?.close() } catch (_: Exception) {}
        iface = null
        running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        AppLog.add("隧道已断开")
    }

    private fun goForeground() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("tunnel", "隧道", NotificationManager.IMPORTANCE_LOW))
        // Notification id 1 on the low-importance tunnel channel; the channel is created again on
        // each connect.
        startForeground(1, Notification.Builder(this, "tunnel").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name)).setContentText("隧道运行中").build())
    }

    companion object { @Volatile var running = false }
}
