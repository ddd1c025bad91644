/*
 * Checks the exit code of renderVerifyStatus. It is 0 when the served page loads through the
 * bridge handlers, 1 when the bridge allows only a different origin so the page is blocked, and 1
 * when the engine cannot start. bridge() builds the factory that renderVerifyStatus calls with the
 * page origin, so the test can either pin the allowed origin or reuse the served one.
 */
package io.pelvenor.host.desktop.compose

import io.pelvenor.host.desktop.appDir
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.kiosk.desktop.PelvenorNativeBridge
import io.pelvenor.kiosk.desktop.cefDispose
import io.pelvenor.kiosk.desktop.jcefInit
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Runs verify mode as main() joins it, on the engine stand-in of stubs/engine. */
class RenderVerifyTest {
    /**
     * With no allowedOrigin the bridge allows exactly the origin it is handed, so the served page
     * is never foreign.
     */
    private fun bridge(allowedOrigin: String? = null) = { origin: String ->
        val bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.sample.example"), allowedOrigin ?: origin)
        RenderVerifyBridgeHandlers(bridge::createMessageRouter, bridge::createLoadHandler, bridge::createRequestHandler)
    }

    @Test
    fun `the served page loads through the bridge, and a blocked page or failed engine fails`() {
        assertEquals(0, renderVerifyStatus(bridge(), ::jcefInit, ::cefDispose, { null }))
        assertEquals(1, renderVerifyStatus(bridge("https://kiosk.sample.example"), ::jcefInit, ::cefDispose, { null }))

        // A plain file where the engine's folder belongs keeps the engine from starting.
        val bundle = File(appDir, "kcef-bundle").apply { deleteRecursively(); parentFile.mkdirs(); writeText("") }
        // The plain file is removed afterwards so later engine starts in the same appDir can
        // create the folder.
        try {
            assertEquals(1, renderVerifyStatus(bridge(), ::jcefInit, ::cefDispose, { null }))
        } finally {
            bundle.delete()
        }
    }
}
