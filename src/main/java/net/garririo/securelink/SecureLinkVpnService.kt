/*
 * Runs a VPN that routes all traffic except this app's own into a tunnel interface and relays raw
 * packets between it and a UDP channel to the server host stored in shared preferences.
 * onStartCommand replaces any running worker thread with a new one that builds the interface and
 * loops. onDestroy interrupts that worker and closes the interface.
 */
package net.garririo.securelink

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class SecureLinkVpnService : VpnService() {

    companion object {
        /**
         * Held in the companion object so that a later start command can interrupt the thread an
         * earlier one launched.
         */
        private var vpnThread: Thread? = null
    }

    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("SecureLink", "VPN Service starting...")

        // The loop checks no interrupt flag. An interrupt ends it only when Thread.sleep throws
        // InterruptedException, which the catch turns into stopSelf.
        vpnThread?.interrupt()

        vpnThread = Thread({
            try {
                runVpnConnection()
            } catch (e: Exception) {
                e.printStackTrace()
                stopSelf(startId)
            }
        }, "SecureLinkVpnThread")

        vpnThread?.start()
        return START_STICKY
    }

    private fun runVpnConnection() {
        Log.d("SecureLink", "Configuring VPN Connection...")

        val builder = Builder()
        builder.setSession("NH-Enterprise VPN")
            .addAddress("10.0.0.2", 24)
            .addDnsServer("8.8.8.8")
            .addRoute("0.0.0.0", 0)
            .addDisallowedApplication(packageName)
            .setBlocking(false)

        vpnInterface = builder.establish()
        Log.d("SecureLink", "VPN Interface Established!")

        val vpnChannel = DatagramChannel.open()
        vpnChannel.configureBlocking(false)
        vpnChannel.connect(InetSocketAddress(getSharedPreferences("VPN_Prefs", MODE_PRIVATE).getString("server", "gateway.example"), 1194))

        val inputStream = FileInputStream(vpnInterface?.fileDescriptor)
        val outputStream = FileOutputStream(vpnInterface?.fileDescriptor)
        val packet = ByteBuffer.allocate(32767)

        // Forward each packet read from the tunnel to the server and write its reply back
        while (true) {
            val length = inputStream.read(packet.array())
            if (length > 0) {
                Log.d("SecureLink", "Received packet of size: $length")

                // One buffer serves both directions. A 60-byte read sets the limit to 60, so write
                // sends exactly bytes 0 to 59 as one datagram, and clear resets it for the reply.
                packet.limit(length)
                vpnChannel.write(packet)
                packet.clear()
            }

            val serverResponseSize = vpnChannel.read(packet)
            if (serverResponseSize > 0) {
                outputStream.write(packet.array(), 0, serverResponseSize)
            }
            packet.clear()
            // Sleeping only when both nonblocking reads returned nothing keeps the loop from
            // spinning while idle.
            if (length <= 0 && serverResponseSize <= 0) Thread.sleep(10)
        }
    }

    override fun onDestroy() {
        Log.d("SecureLink", "VPN Service Stopping...")
        vpnThread?.interrupt()
        vpnInterface?.close()
        super.onDestroy()
    }
}
