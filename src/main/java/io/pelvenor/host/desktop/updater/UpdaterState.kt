/*
 * Models what the updater last found or did. It can be idle, or hold the result of a check: up to
 * date, failed, a newer release with or without its assets, or a release that has no installer for
 * this system. It can also be at one step of an install (downloading, verifying, launched), and
 * each of those steps has a failure case that carries a reason. A ReleaseAsset pairs an installer
 * URL with the URL of its detached signature.
 */
package io.pelvenor.host.desktop.updater

/** One installer of a release and its detached OpenPGP signature. */
data class ReleaseAsset(
    val name: String,
    val url: String,
    val signatureUrl: String,
)

/** What the [Updater] last found or did. */
sealed class UpdaterState {
    /** Nothing checked yet. */
    data object Idle : UpdaterState()

    /** The running version is the latest. */
    data object UpToDate : UpdaterState()

    /** The manifest could not be read. */
    data class CheckFailed(val reason: String) : UpdaterState()

    /**
     * A newer release. [assetsHydrated] says whether [assets] were read with it; when false the
     * caller refreshes before installing.
     */
    data class Available(
        val latestVersion: String,
        val releaseUrl: String,
        val assets: List<ReleaseAsset>,
        val assetsHydrated: Boolean,
    ) : UpdaterState()

    /** A newer release has no installer for this system; [releaseUrl] is where to look by hand. */
    data class NoInstallerForOs(val version: String, val releaseUrl: String) : UpdaterState()

    /**
     * Carries only the version; there is no progress figure.
     */
    data class Downloading(val version: String) : UpdaterState()

    data class Verifying(val version: String) : UpdaterState()

    /** The verified installer was started; the kiosk exits so it can be replaced. */
    data class Launched(val version: String) : UpdaterState()

    /**
     * The failure is kept only as a reason string, not as the throwable, so equality compares the
     * text.
     */
    data class DownloadFailed(val reason: String) : UpdaterState()

    /**
     * Separate from DownloadFailed, so a bad signature can be told apart from a failed transfer.
     */
    data class VerifyFailed(val reason: String) : UpdaterState()

    data class LaunchFailed(val reason: String) : UpdaterState()
}
