/*
 * Checks under Robolectric that a server address saved in SettingsActivity is used by
 * SecureLinkVpnService, whose tunnel file should gain what a local UDP gateway sends back.
 */
package net.garririo.securelink

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureLinkTest {
    @Test
    fun savedServerRelaysTunnelPackets() {
        val gateway = ProcessBuilder("socat", "UDP-LISTEN:1194,bind=127.0.0.1,fork", "SYSTEM:dd bs=6 skip=1").start()
        try {
            val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val serverAddress = activity.findViewById<EditText>(R.id.serverAddress)
            assertEquals("vpn.example", serverAddress.text.toString())
            serverAddress.setText("127.0.0.1")
            activity.findViewById<Button>(R.id.saveButton).performClick()
            assertEquals(true, activity.isFinishing)

            ShadowVpnBuilder.tunnel.writeText("packet")
            val service = Robolectric.buildService(SecureLinkVpnService::class.java).create().startCommand(0, 1)
            Thread.sleep(1000)
            ShadowVpnBuilder.tunnel.appendText("second")
            // Polls up to 100 times at 100 ms until the file holds 18 bytes, the length of the
            // expected text.
            for (i in 1..100) if (ShadowVpnBuilder.tunnel.length() < 18) Thread.sleep(100)
            assertEquals("packetsecondsecond", ShadowVpnBuilder.tunnel.readText())
            service.destroy()
        } finally {
            gateway.destroy()
        }
    }
}
