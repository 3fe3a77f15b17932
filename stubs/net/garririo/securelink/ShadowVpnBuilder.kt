// Stand-in for Android's VPN device: a shadow of VpnService.Builder whose tunnel is a temporary file.
package net.garririo.securelink

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDisallowedApplication(packageName: String) = builder
    /**
     * Returns a plain file's descriptor; the real establish() creates a TUN interface or returns
     * null.
     */
    @Implementation fun establish() = ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val tunnel: File = File.createTempFile("tunnel", null)
    }
}
