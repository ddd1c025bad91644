/*
 * Pins down the pure checks behind the printer bridge. validateCandidate trims the id and label,
 * requires tcp ids as host:port and usb ids as a bus-port path, and names the part that failed.
 * validatePayload accepts strict base64 of up to 1 MiB once decoded. isForeignOriginNavigation
 * compares scheme, host and effective port. Each sample targets one failure reason, so a change to
 * a rule shows up as a specific mismatch.
 */
package io.pelvenor.host.desktop

import java.util.Base64
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrinterChecksTest {
    @Test
    fun `candidate rules`() {
        // Surrounding spaces are trimmed from both the id and the label before they are returned
        // in Ok.
        assertEquals(CandidateCheckResult.Ok("tcp", "10.0.0.5:9100", "Bar"), validateCandidate("tcp", " 10.0.0.5:9100 ", " Bar "))
        assertInstanceOf(CandidateCheckResult.Ok::class.java, validateCandidate("tcp", "printer-1.local:1", "x"))
        // IPv6 hosts must be bracketed, and 65535 is the highest port accepted.
        assertInstanceOf(CandidateCheckResult.Ok::class.java, validateCandidate("tcp", "[::1]:65535", "x"))
        assertInstanceOf(CandidateCheckResult.Ok::class.java, validateCandidate("usb", "1-1.4", "x"))
        assertEquals(CandidateCheckResult.InvalidKind, validateCandidate("bluetooth", "1-1", "x"))
        // A tcp id with no colon cannot be split into host and port, so it is an invalid id rather
        // than an invalid port.
        assertEquals(CandidateCheckResult.InvalidId, validateCandidate("tcp", "10.0.0.5", "x"))
        assertEquals(CandidateCheckResult.InvalidId, validateCandidate("usb", "0483:5740@1.7", "x"))
        assertEquals(CandidateCheckResult.InvalidId, validateCandidate("usb", "1-", "x"))
        // Each host breaks one rule: it is empty, starts with a hyphen, has an underscore, has an
        // octet over 255, is unbracketed IPv6, has non-hex inside brackets, or has an empty label.
        for (host in listOf("", "-bad.local", "a_b", "256.1.1.1", "::1", "[zz::1]", "a..b")) {
            assertEquals(CandidateCheckResult.InvalidHost, validateCandidate("tcp", "$host:9100", "x"), host)
        }
        // The port must be plain decimal digits from 1 to 65535, so a sign or a trailing letter
        // fails just as 0 and 65536 do.
        for (port in listOf("", "0", "65536", "+91", "9100x")) {
            assertEquals(CandidateCheckResult.InvalidPort, validateCandidate("tcp", "10.0.0.5:$port", "x"), port)
        }
    }

    @Test
    fun `payload rules`() {
        val ok = validatePayload(Base64.getEncoder().encodeToString(byteArrayOf(27, 64, 0)))
        assertArrayEquals(byteArrayOf(27, 64, 0), assertInstanceOf(PayloadCheckResult.Ok::class.java, ok).decodedBytes)
        assertEquals(PayloadCheckResult.Invalid, validatePayload(""))
        // Whitespace and characters outside the base64 alphabet are rejected, not skipped.
        assertEquals(PayloadCheckResult.Invalid, validatePayload("G0A A"))
        assertEquals(PayloadCheckResult.Invalid, validatePayload("G0A\nA"))
        assertEquals(PayloadCheckResult.Invalid, validatePayload("G0A*"))
        // The limit applies to decoded size: exactly 1024 * 1024 bytes passes, and one byte more
        // is TooLarge.
        assertInstanceOf(PayloadCheckResult.Ok::class.java, validatePayload(Base64.getEncoder().encodeToString(ByteArray(1024 * 1024))))
        assertEquals(PayloadCheckResult.TooLarge, validatePayload(Base64.getEncoder().encodeToString(ByteArray(1024 * 1024 + 1))))
    }

    @Test
    fun `origin rule`() {
        val allowed = "https://kiosk.example.com"
        // Host case, an explicit 443, a path and a query all still match the allowed https origin.
        assertFalse(isForeignOriginNavigation("https://KIOSK.example.com:443/menu?x=1", allowed))
        assertFalse(isForeignOriginNavigation("http://localhost/a", "http://localhost:80"))
        assertTrue(isForeignOriginNavigation("https://kiosk.example.com:8443/", allowed))
        assertTrue(isForeignOriginNavigation("https://evil.example.com/", allowed))
        assertTrue(isForeignOriginNavigation("http://kiosk.example.com/", allowed))
        assertTrue(isForeignOriginNavigation("about:blank", allowed))
        // A URL containing a space and a pipe does not parse, and an unparsable URL counts as
        // foreign.
        assertTrue(isForeignOriginNavigation("https://kiosk.example.com/a b|", allowed))
    }
}
