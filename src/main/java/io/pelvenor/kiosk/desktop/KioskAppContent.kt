/*
 * Composable screens for a full-screen kiosk: a loading spinner, an error screen with retry and
 * exit callbacks, and a screen that hosts a CEF browser inside Compose. On macOS the browser
 * renders off-screen through a JBR client onto a Swing panel; elsewhere KCEF creates a windowed
 * browser whose AWT component is embedded once it exists. On both paths the bridge's router, load
 * and request handlers are added to the client before the browser is created, and the new browser
 * is stored in Compose state. That state drives the bridge.attachBrowser call, and each config
 * from the outage probe is handed to the bridge together with the current browser.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.compose.JbrOsrPanel
import io.pelvenor.host.desktop.OutageProbe
import java.awt.BorderLayout
import javax.swing.JPanel
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering

/**
 * Shows a white spinner with the message 16dp below it, centred on a black screen.
 */
@Composable
fun LoadingScreen(message: String) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Text(text = message, color = Color.White, modifier = Modifier.padding(top = 16.dp))
        }
    }
}

/**
 * Shows the message prefixed with "Error: " above two buttons; it performs neither action itself
 * and only invokes the caller's onRetry or onExit.
 */
@Composable
fun ErrorScreen(
    message: String,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "Error: $message",
                color = Color.Red,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(onClick = onRetry) {
                Text("Retry")
            }
            Spacer(modifier = Modifier.height(8.dp))
            Button(onClick = onExit) {
                Text("Exit")
            }
        }
    }
}

@Composable
fun KioskBrowserScreen(
    bridge: PelvenorNativeBridge,
    url: String,
    outageProbe: OutageProbe,
    lockdown: KioskLockdown,
) {
    // Message router and CEF handlers from the bridge.
    // Remembered so these are not reallocated on recomposition.
    val router = remember { bridge.createMessageRouter() }
    val loadHandler = remember { bridge.createLoadHandler() }
    val requestHandler = remember { bridge.createRequestHandler() }

    // Stays null until a client creates a browser; the config and attach effects below both read
    // it, and setting it restarts the attach effect.
    var browser: CefBrowser? by remember { mutableStateOf(null) }

    // macOS: use JBR's off-screen-rendering client.
    if (isMacOs()) {
        // The result may be null, in which case the effect below does nothing and only the empty
        // panel is shown.
        val jbrClient = remember { newJbrCefClientOrNull() }

        // The JBR CEF browser paints onto this Swing component, hosted in a
        // SwingPanel. The corner gesture is installed on it and on its container.
        val osrPanel = remember { JbrOsrPanel().also { lockdown.installCornerGesture(it) } }

        // The factory adds osrPanel, which already exists before any browser does, so the panel is
        // on screen while the browser is still being created.
        SwingPanel(
            modifier = Modifier.fillMaxSize(),
            factory = {
                JPanel(BorderLayout()).also { panel ->
                    lockdown.installCornerGesture(panel)
                    panel.add(osrPanel, BorderLayout.CENTER)
                }
            },
        )

        // Keyed on the remembered client, so it runs once per client; the browser == null check
        // keeps a restarted effect from creating a second browser.
        LaunchedEffect(jbrClient) {
            if (jbrClient != null && browser == null) {
                // The handlers are added before createBrowser so that the first page load already
                // goes through them.
                jbrClient.addMessageRouter(router)
                jbrClient.addLoadHandler(loadHandler)
                jbrClient.addRequestHandler(requestHandler)
                // Rendering comes from osrPanel instead of a native window, so frames are painted
                // onto that Swing component.
                val newBrowser = jbrClient.createBrowser(url, osrPanel.asRendering(), false)
                osrPanel.attachBrowser(newBrowser!!)
                // Create the browser right away and make it visible.
                newBrowser.createImmediately()
                newBrowser.setWindowVisibility(true)
                // State is set last, so attachBrowser and updateConfig only ever receive a browser
                // that has been created and made visible.
                browser = newBrowser
            }
        }
    } else {
        // A blocking call inside remember: it runs on the first composition, and its result,
        // possibly null, is kept across recompositions.
        val kcefClient = remember { KCEF.newClientOrNullBlocking() }

        LaunchedEffect(kcefClient) {
            if (kcefClient != null && browser == null) {
                kcefClient.addMessageRouter(router)
                kcefClient.addLoadHandler(loadHandler)
                kcefClient.addRequestHandler(requestHandler)
                // CefRendering.DEFAULT gives a windowed browser with its own uiComponent, which is
                // embedded below once this state is set.
                browser = kcefClient.createBrowser(url, CefRendering.DEFAULT, false)
            }
        }

        // Render the AWT browser inside Compose, with the corner gesture installed.
        browser?.let { currentBrowser ->
            SwingPanel(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    JPanel(BorderLayout()).also { panel ->
                        lockdown.installCornerGesture(panel)
                        // The gesture is also installed on the browser component itself.
                        lockdown.installCornerGesture(currentBrowser.uiComponent)
                        // The factory runs when the SwingPanel first enters composition, so the
                        // uiComponent added is the one belonging to the browser present at that
                        // moment.
                        panel.add(currentBrowser.uiComponent, BorderLayout.CENTER)
                    }
                },
            )
        }
    }

    // Connect outage probe updates to bridge
    val currentConfig by outageProbe.config.collectAsState(null)
    // Re-runs for each new config and passes whatever browser is in state at that moment, which is
    // still null if no browser has been created yet.
    LaunchedEffect(currentConfig) {
        // The first pass runs before the probe's config is collected, with null.
        currentConfig?.let { bridge.updateConfig(it, browser) }
    }

    // Attach browser to bridge when available
    LaunchedEffect(browser) {
        // Runs on the first composition with null and again once browser is set, so the bridge
        // receives null first and then the created browser.
        bridge.attachBrowser(browser)
    }
}
