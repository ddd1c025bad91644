package io.pelvenor.kiosk.desktop

import io.pelvenor.host.desktop.getAppDir
import io.pelvenor.host.desktop.updater.ArtifactChoice
import io.pelvenor.host.desktop.updater.ReleaseAsset
import io.pelvenor.host.desktop.updater.SparkleBridge
import io.pelvenor.host.desktop.updater.Updater
import io.pelvenor.host.desktop.updater.UpdaterConfig
import io.pelvenor.host.desktop.updater.UpdaterState
import io.pelvenor.host.desktop.updater.WinSparkleBridge
import io.pelvenor.host.desktop.updater.selectArtifactSuffix
import io.pelvenor.host.desktop.updater.selectReleaseAsset
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.kiosk.desktop.UpdaterFlow")

/**
 * Builds the [UpdaterConfig] used by the kiosk host.
 */
internal fun buildKioskUpdaterConfig(): UpdaterConfig =
    UpdaterConfig(
        "https://downloads.vendor.example/kiosk/latest/manifest.json",
        "desktop-kiosk-v",
        "https://downloads.vendor.example/kiosk/v",
        "https://downloads.vendor.example/kiosk/v",
        "https://github.com/vendor-org/vendor/releases?q=desktop-kiosk",
        "vendor-kiosk/${BuildConfig.VERSION}",
        "PUBLIC_GPG.asc",
        "C2EF70E978210056C5C82F42E588CB268697F7C3",
        "/etc/apt/sources.list.d/vendor-kiosk.list",
        "/etc/yum.repos.d/vendor-kiosk.repo",
        "https://downloads.vendor.example/kiosk/windows/appcast.xml",
        getAppDir(),
        "vendor-kiosk-update-",
        "vendor-kiosk-",
    )

/**
 * Per-OS updater backend bring-up, then runs the polling updater's loop.
 * On macOS, falls back to the polling updater if Sparkle fails to start.
 */
internal suspend fun initUpdaterBackends(
    updater: Updater,
    kioskUpdaterConfig: UpdaterConfig,
) {
    // The Windows and macOS steps are independent. On any other OS only the poll loop runs, and it
    // runs on every OS.
    if (isWindows()) {
        WinSparkleBridge.ensureLoaded(isWindows())
        // init runs only if the native library loaded. Otherwise Windows continues with the poll
        // loop alone.
        if (WinSparkleBridge.loaded) {
            WinSparkleBridge.init(
                kioskUpdaterConfig,
                BuildConfig.WINSPARKLE_ED_PUBLIC_KEY,
                BuildConfig.VERSION,
                "Vendor Kiosk",
                "Vendor",
            )
        }
    }
    if (isMacOs()) {
        SparkleBridge.ensureLoaded(isMacOs())
        if (SparkleBridge.loaded) {
            try {
                SparkleBridge.startUpdater()
            } catch (
                @Suppress("TooGenericExceptionCaught")
                t: Throwable,
            ) {
                // Report Sparkle as not loaded so the polling updater takes over.
                log.error("SparkleBridge.startUpdater() failed; forcing polling updater fallback", t)
                updater.sparkleLoadedFn = { false }
            }
        }
    }
    // Start the polling updater's poll loop.
    updater.runPollLoop()
}

/**
 * Picks the release asset for this OS, downloads and installs it, and calls
 * [onExitAfterInstall] unless the install ended in a failure state.
 */
private suspend fun installFromAssets(
    updater: Updater,
    latestVersion: String,
    releaseUrl: String,
    assets: List<ReleaseAsset>,
    onExitAfterInstall: () -> Unit,
) {
    val choice = selectArtifactSuffix()
    val asset =
        when (choice) {
            is ArtifactChoice.Available -> selectReleaseAsset(assets, choice)
            is ArtifactChoice.Unsupported -> null
        }
    // An unsupported OS or a release with no matching asset ends here, without downloading and
    // without calling onExitAfterInstall.
    if (asset == null) {
        updater.notifyNoInstallerForOs(latestVersion, releaseUrl)
        return
    }
    updater.downloadAndInstall(latestVersion, releaseUrl, asset)
    // On a failed download, verify or launch the app stays running so the user can retry.
    val postState = updater.state.value
    val failed =
        postState is UpdaterState.DownloadFailed ||
            postState is UpdaterState.VerifyFailed ||
            postState is UpdaterState.LaunchFailed
    if (!failed) {
        onExitAfterInstall()
    }
}

/**
 * Installs the update described by [available]. If its assets are not yet
 * hydrated, the state is refreshed first and the install runs on the
 * refreshed state.
 */
internal suspend fun installUpdate(
    updater: Updater,
    available: UpdaterState.Available,
    onExitAfterInstall: () -> Unit,
) {
    // Hydrated assets install directly. Otherwise refreshAndDownload passes its refreshed state to
    // the callback, and the install uses that state instead of available.
    if (available.assetsHydrated) {
        installFromAssets(
            updater = updater,
            latestVersion = available.latestVersion,
            releaseUrl = available.releaseUrl,
            assets = available.assets,
            onExitAfterInstall = onExitAfterInstall,
        )
        return
    }
    updater.refreshAndDownload { hydrated ->
        installFromAssets(
            updater = updater,
            latestVersion = hydrated.latestVersion,
            releaseUrl = hydrated.releaseUrl,
            assets = hydrated.assets,
            onExitAfterInstall = onExitAfterInstall,
        )
    }
}
