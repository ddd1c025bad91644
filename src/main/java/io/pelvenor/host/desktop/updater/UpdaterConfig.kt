package io.pelvenor.host.desktop.updater

import java.io.File

/**
 * Where the kiosk's updates come from and how a download is trusted.
 *
 * URLs of one release are built from the bases plus the version, so a new release needs only a new
 * manifest and files under the version's folder.
 *
 * @property manifestUrl JSON manifest of the latest release (see [Updater]).
 * @property releaseTagPrefix tag prefix of a release; tag = prefix + version.
 * @property installerBaseUrl installer URL = base + version + "/" + asset name.
 * @property signatureBaseUrl signature URL = base + version + "/" + asset name + ".asc".
 * @property releasesPageUrl releases page; a release's page is its "/tag/<tag>" (query dropped).
 * @property userAgent sent as User-Agent on every request.
 * @property signingKeyResource classpath resource holding the OpenPGP public signing key.
 * @property signingKeyFingerprint fingerprint (hex) the signing key must have.
 * @property aptSourcesFile the vendor's apt source; when present, apt delivers updates.
 * @property yumRepoFile the vendor's yum repository; when present, yum delivers updates.
 * @property windowsAppcastUrl appcast that WinSparkle checks on Windows.
 * @property downloadDir folder that downloads are saved into.
 * @property downloadFilePrefix prefix of a saved download's file name (before the asset name).
 * @property assetFilePrefix asset name = prefix + version + installer suffix.
 */
data class UpdaterConfig(
    val manifestUrl: String,
    val releaseTagPrefix: String,
    val installerBaseUrl: String,
    val signatureBaseUrl: String,
    val releasesPageUrl: String,
    val userAgent: String,
    val signingKeyResource: String,
    val signingKeyFingerprint: String,
    val aptSourcesFile: String,
    val yumRepoFile: String,
    val windowsAppcastUrl: String,
    val downloadDir: File,
    val downloadFilePrefix: String,
    val assetFilePrefix: String,
)
