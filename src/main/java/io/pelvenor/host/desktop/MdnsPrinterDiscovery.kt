package io.pelvenor.host.desktop

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

/** Raw (port-9100 style) network printers announce themselves under this type. */
private const val RAW_PRINTER_SERVICE = "_pdl-datastream._tcp.local."

/**
 * Browses the local network for raw printers over mDNS. Each resolved service becomes a "tcp"
 * candidate with id `host:port` (an IPv4 address when announced, else the host name), and
 * [onChanged] runs on a jmdns thread after every addition or removal.
 */
class DesktopMdnsPrinterDiscovery {
    @Volatile var onChanged: (() -> Unit)? = null

    private val lock = Any()
    private val found = LinkedHashMap<String, DiscoveredCandidate>()
    private var jmdns: JmDNS? = null
    private var running = false

    /** Counts start/stop cycles, so a stopped session's late jmdns and events are dropped. */
    private var session = 0

    /** Returns at once: creating a JmDNS takes seconds, so it happens on a background thread. */
    fun start() {
        val mySession = synchronized(lock) {
            if (running) return
            running = true
            ++session
        }
        thread(isDaemon = true, name = "mdns-printer-discovery") {
            val created = try {
                JmDNS.create()
            } catch (e: Exception) {
                log.warn("mDNS discovery could not start: {}", e.toString())
                synchronized(lock) { if (session == mySession) running = false }
                return@thread
            }
            val current = synchronized(lock) { (session == mySession).also { if (it) jmdns = created } }
            if (current) created.addServiceListener(RAW_PRINTER_SERVICE, Listener(mySession)) else created.close()
        }
    }

    fun stop() {
        val closing = synchronized(lock) {
            running = false
            session++
            found.clear()
            jmdns.also { jmdns = null }
        }
        // Closing sends goodbyes and can take a while, so the caller is not held up by it.
        if (closing != null) thread(isDaemon = true, name = "mdns-printer-discovery-close") { closing.close() }
    }

    fun snapshot(): List<DiscoveredCandidate> = synchronized(lock) { found.values.toList() }

    private inner class Listener(private val mySession: Int) : ServiceListener {
        override fun serviceAdded(event: ServiceEvent) {
            // Asks for the address and port; the answer arrives in serviceResolved.
            event.dns.requestServiceInfo(event.type, event.name)
        }

        override fun serviceResolved(event: ServiceEvent) {
            val info = event.info
            val host = info.inet4Addresses.firstOrNull()?.hostAddress
                ?: info.server?.removeSuffix(".")?.takeIf { it.isNotEmpty() }
                ?: return
            if (info.port <= 0) return
            val candidate = DiscoveredCandidate("tcp", "$host:${info.port}", event.name)
            update { found.put(event.name, candidate) != candidate }
        }

        override fun serviceRemoved(event: ServiceEvent) {
            update { found.remove(event.name) != null }
        }

        /** Applies [change] under the lock and tells [onChanged] when it changed the list. */
        private fun update(change: () -> Boolean) {
            synchronized(lock) {
                if (session != mySession || !change()) return
            }
            onChanged?.invoke()
        }
    }

    private companion object {
        val log = LoggerFactory.getLogger(DesktopMdnsPrinterDiscovery::class.java)
    }
}
