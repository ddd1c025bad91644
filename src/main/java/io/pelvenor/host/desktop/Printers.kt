package io.pelvenor.host.desktop

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.experimental.and
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory
import org.usb4java.BufferUtils
import org.usb4java.ConfigDescriptor
import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceHandle
import org.usb4java.DeviceList
import org.usb4java.LibUsb

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.Printers")

/** A printer found by mDNS or the USB probe, offered to the page's printer picker. */
@Serializable
data class DiscoveredCandidate(
    val kind: String,
    val id: String,
    val label: String,
    val vendorId: Short = 0,
    val productId: Short = 0,
)

/** Outcome of one print job; [reason] is a short code such as "connect-failed" when [ok] is false. */
data class PrintResult(val ok: Boolean, val reason: String?)

private val printed = PrintResult(ok = true, reason = null)

private fun failed(reason: String) = PrintResult(ok = false, reason = reason)

/**
 * Raw TCP printing (the port-9100 "JetDirect" style): the job bytes are sent as-is and the socket
 * closed. Both the connect and the write are bounded, so a dead printer cannot hold the single
 * print slot of the bridge forever.
 */
class DesktopTcpPrinter(
    private val connectTimeoutMs: Int = 5_000,
    private val writeTimeoutMs: Long = 30_000,
) {
    fun write(host: String, port: Int, bytes: ByteArray): PrintResult {
        val address = try {
            InetSocketAddress(host.removePrefix("[").removeSuffix("]"), port)
        } catch (e: IllegalArgumentException) {
            return failed("invalid-port")
        }
        if (address.isUnresolved) return failed("unknown-host")
        val socket = Socket()
        try {
            socket.connect(address, connectTimeoutMs)
        } catch (e: SocketTimeoutException) {
            socket.close()
            return failed("connect-timeout")
        } catch (e: IOException) {
            socket.close()
            return failed("connect-failed")
        }
        // Java sockets have no write timeout: a deadline closes the socket, which fails a stuck write.
        val timedOut = AtomicBoolean(false)
        val deadline = writeDeadlines.schedule({
            timedOut.set(true)
            socket.close()
        }, writeTimeoutMs, TimeUnit.MILLISECONDS)
        return try {
            socket.getOutputStream().apply { write(bytes); flush() }
            socket.shutdownOutput()
            printed
        } catch (e: IOException) {
            log.warn("TCP print to {}:{} failed: {}", host, port, e.message)
            failed(if (timedOut.get()) "write-timeout" else "write-failed")
        } finally {
            deadline.cancel(false)
            socket.close()
        }
    }

    private companion object {
        val writeDeadlines = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "tcp-printer-deadline").apply { isDaemon = true }
        }
    }
}

/**
 * libusb started once, on first use; false when it cannot start here (no natives for this platform,
 * no USB subsystem in a container), in which case USB simply finds nothing.
 */
private val libUsbReady: Boolean by lazy {
    runCatching { LibUsb.init(null) == LibUsb.SUCCESS }
        .onFailure { log.warn("libusb unavailable: {}", it.toString()) }
        .getOrDefault(false)
}

/** Runs [block] over the connected devices, or gives null when USB is unavailable. */
private fun <T> withDevices(block: (List<Device>) -> T): T? {
    if (!libUsbReady) return null
    val list = DeviceList()
    if (LibUsb.getDeviceList(null, list) < 0) return null
    try {
        return block(list.toList())
    } finally {
        LibUsb.freeDeviceList(list, true)
    }
}

/** The id format checked by [validateCandidate]: `<bus>-<port path>`, e.g. `1-1.4`. */
private fun usbIdOf(device: Device): String? {
    val ports = BufferUtils.allocateByteBuffer(7)
    val count = LibUsb.getPortNumbers(device, ports)
    if (count <= 0) return null
    val path = (0 until count).joinToString(".") { (ports.get(it).toInt() and 0xff).toString() }
    return "${LibUsb.getBusNumber(device)}-$path"
}

private class PrinterInterface(val number: Int, val outEndpoint: Byte)

/** The first printer-class (0x07) interface with a bulk OUT endpoint, where job bytes go. */
private fun printerInterfaceOf(device: Device): PrinterInterface? {
    val config = ConfigDescriptor()
    if (LibUsb.getActiveConfigDescriptor(device, config) != LibUsb.SUCCESS) return null
    try {
        for (setting in config.iface().flatMap { it.altsetting().asList() }) {
            if (setting.bInterfaceClass() != LibUsb.CLASS_PRINTER) continue
            val out = setting.endpoint().firstOrNull {
                (it.bEndpointAddress() and LibUsb.ENDPOINT_DIR_MASK) == LibUsb.ENDPOINT_OUT &&
                    (it.bmAttributes() and LibUsb.TRANSFER_TYPE_MASK) == LibUsb.TRANSFER_TYPE_BULK
            } ?: continue
            return PrinterInterface(setting.bInterfaceNumber().toInt() and 0xff, out.bEndpointAddress())
        }
        return null
    } finally {
        LibUsb.freeConfigDescriptor(config)
    }
}

private fun descriptorOf(device: Device): DeviceDescriptor? =
    DeviceDescriptor().takeIf { LibUsb.getDeviceDescriptor(device, it) == LibUsb.SUCCESS }

/** The product string when the device can be opened (it needs access rights), else vendor:product. */
private fun usbLabel(device: Device, descriptor: DeviceDescriptor): String {
    val handle = DeviceHandle()
    val product = if (descriptor.iProduct() != 0.toByte() && LibUsb.open(device, handle) == LibUsb.SUCCESS) {
        try {
            runCatching { LibUsb.getStringDescriptor(handle, descriptor.iProduct()) }.getOrNull()
        } finally {
            LibUsb.close(handle)
        }
    } else {
        null
    }
    return product?.trim()?.takeIf { it.isNotEmpty() }
        ?: "USB printer %04x:%04x".format(descriptor.idVendor(), descriptor.idProduct())
}

/** Lists connected USB printers; empty when there are none or USB cannot be used here. */
object DesktopUsbPrinterDiscovery {
    fun usbPrinters(): List<DiscoveredCandidate> = try {
        withDevices { devices ->
            devices.mapNotNull { device ->
                if (printerInterfaceOf(device) == null) return@mapNotNull null
                val id = usbIdOf(device) ?: return@mapNotNull null
                val descriptor = descriptorOf(device) ?: return@mapNotNull null
                DiscoveredCandidate("usb", id, usbLabel(device, descriptor), descriptor.idVendor(), descriptor.idProduct())
            }
        } ?: emptyList()
    } catch (t: Throwable) {
        log.warn("USB printer probe failed: {}", t.toString())
        emptyList()
    }
}

/**
 * Sends a job to a USB printer with one bulk transfer to its printer interface. The device is found
 * by vendor and product id when known (they survive a move to another socket), else by its id.
 */
class DesktopUsbPrinter(private val timeoutMs: Long = 30_000) {
    fun write(id: String, bytes: ByteArray, vendorId: Short, productId: Short): PrintResult = try {
        withDevices { devices ->
            val byProduct = vendorId != 0.toShort() || productId != 0.toShort()
            val device = devices.firstOrNull { device ->
                if (byProduct) {
                    descriptorOf(device)?.let { it.idVendor() == vendorId && it.idProduct() == productId } == true
                } else {
                    usbIdOf(device) == id
                }
            } ?: return@withDevices failed("usb-not-found")
            val printer = printerInterfaceOf(device) ?: return@withDevices failed("usb-not-printer")
            writeTo(device, printer, bytes)
        } ?: failed("usb-unavailable")
    } catch (t: Throwable) {
        log.warn("USB print to {} failed: {}", id, t.toString())
        failed("usb-error")
    }

    private fun writeTo(device: Device, printer: PrinterInterface, bytes: ByteArray): PrintResult {
        val handle = DeviceHandle()
        if (LibUsb.open(device, handle) != LibUsb.SUCCESS) return failed("usb-open-failed")
        try {
            // Linux binds usblp to printers; libusb detaches it for the claim and reattaches on release.
            LibUsb.setAutoDetachKernelDriver(handle, true)
            if (LibUsb.claimInterface(handle, printer.number) != LibUsb.SUCCESS) return failed("usb-claim-failed")
            try {
                val buffer = BufferUtils.allocateByteBuffer(bytes.size).put(bytes)
                buffer.rewind()
                val sent = BufferUtils.allocateIntBuffer()
                val rc = LibUsb.bulkTransfer(handle, printer.outEndpoint, buffer, sent, timeoutMs)
                return when {
                    rc == LibUsb.ERROR_TIMEOUT -> failed("write-timeout")
                    rc != LibUsb.SUCCESS || sent.get(0) != bytes.size -> failed("write-failed")
                    else -> printed
                }
            } finally {
                LibUsb.releaseInterface(handle, printer.number)
            }
        } finally {
            LibUsb.close(handle)
        }
    }
}
