/*
 * Function object mapping an InetAddress to its textual address, or "unknown".
 */
package app.rial.sample

import java.net.InetAddress

internal object DnsServerList : (InetAddress) -> CharSequence {
    override fun invoke(address: InetAddress): CharSequence {
        return address.hostAddress ?: "unknown"
    }
}
