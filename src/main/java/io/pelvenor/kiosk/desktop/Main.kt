/*
 * Starts the kiosk. In verify mode it gives the render check a bridge factory and the engine
 * hooks, then returns. Otherwise it builds the native bridge, the PIN lockout and the stores,
 * applies any managed-config PIN, starts the outage probe, and enters the Compose application.
 * There, a setup window stays up until a PIN verifies; after that one undecorated kiosk window,
 * placed on the stored screen, shows loading, error or browser content according to engine state,
 * with the manager menu drawn over it. Engine state, the outage probe and the engineStarts counter
 * are linked, so an API outage drops the browser and a recovery restarts the engine.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import io.pelvenor.host.desktop.AppShutdown
import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.OutageProbe
import io.pelvenor.host.desktop.ScreenPlacement
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.ensureAppDir
import io.pelvenor.host.desktop.installShutdownExceptionGuard
import io.pelvenor.host.desktop.isBenignSkiaShutdown
import io.pelvenor.host.desktop.compose.KcefInitState
import io.pelvenor.host.desktop.compose.RenderVerifyBridgeHandlers
import io.pelvenor.host.desktop.compose.applyInitialWindowPlacement
import io.pelvenor.host.desktop.compose.hideMacMenuBarAndDockIfNeeded
import io.pelvenor.host.desktop.compose.installMacQuitHandlerIfNeeded
import io.pelvenor.host.desktop.compose.runRenderVerify
import io.pelvenor.host.desktop.compose.theme.PelvenorTheme
import io.pelvenor.host.desktop.updater.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** True when running on Windows. */
fun isWindows(): Boolean = (System.getProperty("os.name") ?: "")
    .contains("windows", ignoreCase = true)

/** True when running on macOS. */
fun isMacOs(): Boolean = (System.getProperty("os.name") ?: "").startsWith("mac", ignoreCase = true)

// The window exception-handler API is experimental in Compose.
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    // Installed before anything else, so the guard wraps the default uncaught-exception handler
    // for the whole run.
    installShutdownExceptionGuard()
    // Creates the app folder up front; the KCEF bundle is installed under it later.
    ensureAppDir()

    val apiOrigin = "https://api.sample.example"
    // Any one of these turns verify mode on: the flag, the system property, or the environment
    // variable set to 1 or true in any case (PELVENOR_VERIFY=TRUE is lowercased to true). An unset
    // variable gives null, which is not in the set.
    val verifyMode = "--verify" in args ||
        System.getProperty("pelvenor.verify") == "true" ||
        System.getenv("PELVENOR_VERIFY")?.lowercase() in setOf("1", "true")

    // Verify mode returns before any PIN, screen, lockout or probe state is created, and no kiosk
    // window opens.
    if (verifyMode) {
        // The check gets a factory rather than a bridge, so each allowed origin gets its own
        // bridge, whose three handler factories are passed by reference.
        runRenderVerify(
            { allowedOrigin ->
                val bridge = PelvenorNativeBridge(cloudBackendConfig(apiOrigin), allowedOrigin)
                RenderVerifyBridgeHandlers(
                    bridge::createMessageRouter,
                    bridge::createLoadHandler,
                    bridge::createRequestHandler,
                )
            },
            ::jcefInit,
            ::kcefInit,
            ::cefDispose,
            ::newJbrCefClientOrNull,
        )
        return
    }

    // ── Kiosk web app URL ──────────────────────────────────────────────────
    val kioskUrl = "https://kiosk.sample.example"
    // Here the URL has no path, so the origin equals kioskUrl.
    val kioskOrigin = extractOrigin(kioskUrl)

    // ── Bridge backend config ──────────────────────────────────────────────
    val initialConfig = cloudBackendConfig(apiOrigin)
    // Created once, outside composition, so it outlives engine restarts; each new browser is
    // attached to this same bridge.
    val bridge = PelvenorNativeBridge(initialConfig, kioskOrigin)

    // ── PIN lockout state ──────────────────────────────────────────────────
    val lockout = PinLockoutState(
        store = FilePinLockoutStore(pinLockoutFile),
        maxAttempts = 5,
        lockoutDurationMs = 60_000L,
    )

    // Created once and shared by the setup window, the managed-config override and the manager
    // menu.
    val pinStore = PinHashStore(pinHashFile)
    val screenStore = FileScreenKeyStore(screenKeyFile)

    val managedConfig = DesktopManagedConfig.read(managedConfigFile)
    // Runs before pinStore.state() is read at setup time, so a managed-config PIN can skip
    // first-boot setup.
    applyManagedConfigPinOverride(managedConfig, pinStore)

    // This scope is not tied to composition, so the probe keeps running across recompositions.
    val probeScope = CoroutineScope(Dispatchers.IO)
    val outageProbe = OutageProbe(apiOrigin, probeScope)

    application {
        // Starts as Initializing, so the loading screen shows until the first engine start reports
        // back.
        var kcefState by remember { mutableStateOf<KcefInitState>(KcefInitState.Initializing) }
        var showManagerMenu by remember { mutableStateOf(false) }
        // Loaded once at first composition; after that it changes only through setup completion or
        // the manager menu.
        var selectedScreenKey by remember { mutableStateOf(screenStore.load()) }

        val kioskUpdaterConfig = remember { buildKioskUpdaterConfig() }

        // runningVersionFn is set right after construction, so the running version always comes
        // from BuildConfig.VERSION.
        val updater = remember {
            Updater(kioskUpdaterConfig).apply {
                runningVersionFn = { BuildConfig.VERSION }
            }
        }

        // Collected above both windows, so the manager menu always receives the latest state.
        val updaterState by updater.state.collectAsState()

        // Keyed on Unit, so backend setup runs once, and it already runs while the setup window is
        // open.
        LaunchedEffect(Unit) {
            // Updater backend setup runs on the IO dispatcher, off the UI thread.
            withContext(Dispatchers.IO) {
                initUpdaterBackends(updater, kioskUpdaterConfig)
            }
        }

        // Read once; the setup window gets this first state and never reads it again.
        val initialPinState = remember { pinStore.state() }
        // Only PinHashState.Configured skips setup. Any other state shows the setup window.
        var pinSetupComplete by remember { mutableStateOf(initialPinState == PinHashState.Configured) }

        if (!pinSetupComplete) {
            // First-boot PIN setup: shown before the main window.
            Window(
                onCloseRequest = ::exitApplication,
                title = "Sample Kiosk — Initial Setup",
                icon = painterResource("pelvenor.png"),
                resizable = false,
            ) {
                PelvenorTheme {
                    InitialPinSetup(
                        pinStore = pinStore,
                        screenStore = screenStore,
                        application = this@application,
                        initialPinState = initialPinState,
                        onSetupComplete = {
                            pinSetupComplete = it
                            // Setup may have stored the screen to open on.
                            selectedScreenKey = screenStore.load()
                        },
                    )
                }
            }
            // Ends this composition pass with only the setup window open. Once onSetupComplete
            // sets pinSetupComplete to true, recomposition continues to the main window.
            return@application
        }

        // The main kiosk window, placed on the stored screen.
        val initialScreen = remember { ScreenPlacement.resolve(selectedScreenKey) }
        // The resolved screen's bounds give the window's first position and size, taking each
        // number as dp.
        val targetBounds = initialScreen.config.bounds
        val windowState = rememberWindowState(
            placement = WindowPlacement.Floating,
            position = WindowPosition.Absolute(targetBounds.x.dp, targetBounds.y.dp),
            size = DpSize(targetBounds.width.dp, targetBounds.height.dp),
        )
        LaunchedEffect(Unit) {
            // Runs once, after the kiosk window's state is first composed.
            applyInitialWindowPlacement(windowState)
        }

        // Runs again on every change to selectedScreenKey, whether from setup or from the manager
        // menu.
        LaunchedEffect(selectedScreenKey) {
            // A null key means no screen is stored, so the initial placement stays. runCatching
            // keeps a failed resolve from cancelling composition and leaves the window where it
            // is.
            val key = selectedScreenKey ?: return@LaunchedEffect
            runCatching {
                val config = ScreenPlacement.resolve(key).config
                // Placement is set to Floating and the window is un-minimized before position and
                // size are set, so the absolute bounds take effect on a visible window.
                windowState.placement = WindowPlacement.Floating
                windowState.isMinimized = false
                windowState.position = WindowPosition.Absolute(
                    config.bounds.x.dp,
                    config.bounds.y.dp
                )
                windowState.size = DpSize(config.bounds.width.dp, config.bounds.height.dp)
            }
        }

        LaunchedEffect(Unit) {
            // collect never returns, so it needs its own effect. Every request reopens the menu
            // even if it was dismissed.
            bridge.managerMenuRequests.collect {
                showManagerMenu = true
            }
        }

        LaunchedEffect(Unit) {
            // These one-time effects sit after the setup return, so they only run once a PIN is in
            // place.
            installMacQuitHandlerIfNeeded()
        }

        LaunchedEffect(Unit) {
            hideMacMenuBarAndDockIfNeeded()
        }

        // Start the embedded browser engine and track its state; Retry on the error screen starts it
        // again.
        var engineStarts by remember { mutableStateOf(0) }
        // Keyed on engineStarts: each increment cancels any start still running and calls jcefInit
        // again, and every result replaces kcefState.
        LaunchedEffect(engineStarts) {
            jcefInit { kcefState = it }
        }

        // Restarts whenever kcefState changes. An outage sets the state back to Initializing,
        // which swaps KioskBrowserScreen out for LoadingScreen and takes its browser from the
        // bridge. Once the API answers again the engine is started anew, and its Ready brings a
        // new KioskBrowserScreen, whose new browser the bridge gets. An engine still starting
        // when the outage begins is left to finish: its Ready restarts this effect.
        var outageHeld by remember { mutableStateOf(false) }
        // The probe's flow is collected anew on each restart of this effect, so the latest outage
        // state is seen straight away.
        LaunchedEffect(kcefState) {
            outageProbe.state.collect { state ->
                if (state.outageDetectedSince != null) {
                    // Example: the engine is Ready and an outage begins, so outageHeld becomes
                    // true, the browser is detached and the state goes to Initializing. That
                    // change restarts this effect, which sees the outage again but, with the state
                    // already Initializing, leaves outageHeld as it was. When outageDetectedSince
                    // turns null, outageHeld is cleared and engineStarts rises, which starts the
                    // engine again.
                    if (kcefState != KcefInitState.Initializing) outageHeld = true
                    // Detaching before the state change means the bridge never keeps a browser
                    // that is about to leave composition.
                    bridge.attachBrowser(null)
                    kcefState = KcefInitState.Initializing
                } else if (outageHeld) {
                    outageHeld = false
                    engineStarts++
                }
            }
        }

        // Ignores exceptions caused by Skia tearing down during shutdown.
        val windowExceptionHandlerFactory = remember {
            // Built once and reused, so every window exception goes through the same filter.
            WindowExceptionHandlerFactory { window ->
                WindowExceptionHandler { throwable ->
                    if (!isBenignSkiaShutdown(throwable)) {
                        // Throwables that isBenignSkiaShutdown rejects go to the default Compose
                        // handler unchanged.
                        DefaultWindowExceptionHandlerFactory
                            .exceptionHandler(window)
                            .onException(throwable)
                    }
                }
            }
        }

        // Only the kiosk window is wrapped; the setup window keeps the default handler.
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides windowExceptionHandlerFactory
        ) {
        // Undecorated and with no close action, so the app exits only through the manager menu,
        // the error screen or an update.
        Window(
            // The kiosk window ignores close requests.
            onCloseRequest = {},
            state = windowState,
            title = "Sample Kiosk",
            icon = painterResource("pelvenor.png"),
            undecorated = true,
            resizable = false,
        ) {
            // Remembered per window, so install() runs once for this window.
            val lockdown = remember {
                // The five-tap callback opens the same menu flag that bridge requests set.
                KioskLockdown(
                    allowEscapeHatch = managedConfig.allowEscapeHatch,
                    onFiveTap = { showManagerMenu = true },
                )
            }
            LaunchedEffect(Unit) {
                // install runs once for this window, after its first composition.
                lockdown.install()
            }
            // Tied to this window's composition, so an update in progress is cancelled if the
            // window leaves composition.
            val updateScope = rememberCoroutineScope()

            PelvenorTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    // On Retry the state goes back to Initializing before engineStarts rises, so
                    // the loading screen shows while the new start runs, and the outage effect
                    // restarts on that change.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(),
                        contentAlignment = Alignment.Center
                    ) {
                        // kcefState is a delegated var and is not smart-cast, hence the explicit
                        // cast in the Failed branch.
                        when (kcefState) {
                            is KcefInitState.Initializing -> LoadingScreen("Loading…")
                            is KcefInitState.Failed -> ErrorScreen(
                                message = (kcefState as KcefInitState.Failed).message,
                                onRetry = {
                                    kcefState = KcefInitState.Initializing
                                    engineStarts++
                                },
                                onExit = ::exitApplication,
                            )
                            is KcefInitState.Ready -> KioskBrowserScreen(
                                bridge = bridge,
                                url = kioskUrl,
                                outageProbe = outageProbe,
                                lockdown = lockdown,
                            )
                        }
                    }

                    // Opened by a bridge request or by the lockdown's five-tap, and closed only
                    // through onDismiss.
                    if (showManagerMenu) {
                        // updaterState is read fresh on each recomposition, so the menu shows the
                        // updater's current step.
                        ManagerMenuDialog(
                            config = ManagerMenuConfig(
                                lockout = lockout,
                                pinHashStore = pinStore,
                                updaterState = updaterState,
                            ),
                            actions = ManagerMenuActions(
                                onChangePrinter = bridge::openPrinterSetup,
                                onInstallUpdate = { available ->
                                    updateScope.launch {
                                        // installUpdate gets the Available state the manager
                                        // picked, together with a lambda that ends the app.
                                        installUpdate(updater, available) {
                                            // The shutdown flag is set before the browser engine
                                            // is disposed and the application exits, so teardown
                                            // runs with AppShutdown.begun already true.
                                            AppShutdown.begun.set(true)
                                            cefDispose()
                                            exitApplication()
                                        }
                                    }
                                },
                                onMoveToScreen = { key ->
                                    selectedScreenKey = key
                                    screenStore.save(key)
                                },
                                onDismiss = { showManagerMenu = false },
                                onExit = { exitApplication() },
                            ),
                        )
                    }
                }
            }
        }
        } // CompositionLocalProvider
    }
}

/**
 * Returns `scheme://host[:port]` of [url], or [url] unchanged when it has no scheme.
 */
fun extractOrigin(url: String): String {
    // Returns the text up to the end of host and port by cutting at the first '/' after "://".
    val idx = url.indexOf("://")
    if (idx < 0) return url
    val rest = url.substring(idx + 3)
    val slash = rest.indexOf('/')
    val hostPort = if (slash > 0) rest.substring(0, slash) else rest
    return url.substring(0, idx + 3) + hostPort
}
