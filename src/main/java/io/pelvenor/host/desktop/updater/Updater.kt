/*
 * Updates the kiosk by itself. check fetches and parses a JSON manifest, compares its version with
 * the running one, and publishes the result on state. runPollLoop repeats the check, and
 * refreshAndDownload checks again before handing a fresh Available to its caller.
 * downloadAndInstall moves state through Downloading, Verifying and then Launched or a failure. It
 * fetches the installer and its detached OpenPGP signature, checks them against a bundled key
 * chosen by fingerprint, and starts the installer process. Every request goes through get, which
 * sets a timeout and treats any status other than 200 as an IOException.
 */
package io.pelvenor.host.desktop.updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.bouncycastle.util.encoders.Hex
import org.slf4j.LoggerFactory
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.time.Duration.Companion.hours

private val log = LoggerFactory.getLogger("io.pelvenor.host.desktop.updater.Updater")

private val POLL_INTERVAL = 6.hours
private val CONNECT_TIMEOUT: Duration = Duration.ofSeconds(15)
private val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(30)

/** An installer can be large and the link slow, so its timeout is far longer. */
private val DOWNLOAD_TIMEOUT: Duration = Duration.ofMinutes(10)

/**
 * The manifest at [UpdaterConfig.manifestUrl]: the latest version and the installer suffixes
 * published for it, e.g. `{"version":"1.0.4","installers":["-linux-amd64.deb"]}`. Unknown keys
 * are ignored so the server may add fields.
 */
@Serializable
private class Manifest(val version: String, val installers: List<String> = emptyList())

private val manifestJson = Json { ignoreUnknownKeys = true }

/**
 * The kiosk's own updater: reads the release manifest, and downloads, verifies and starts the
 * installer for this system. On Windows and macOS the native updaters ([WinSparkleBridge],
 * [SparkleBridge]) may own checking instead.
 */
class Updater(private val config: UpdaterConfig) {
    /**
     * Each step writes the newest state here. Collectors see only the latest value, so quick
     * transitions may be skipped.
     */
    private val mutableState = MutableStateFlow<UpdaterState>(UpdaterState.Idle)
    val state: StateFlow<UpdaterState> = mutableState.asStateFlow()

    /** The running version; the host sets it. */
    var runningVersionFn: () -> String = { "0" }

    /** True while Sparkle checks for updates, so the poll loop stays out of its way. */
    var sparkleLoadedFn: () -> Boolean = { SparkleBridge.loaded && SparkleBridge.started }

    /**
     * Redirect.NORMAL follows redirects except from HTTPS to HTTP.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(CONNECT_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /**
     * Checks at once and then every 6 hours for as long as it runs. A check is skipped while
     * Sparkle is loaded, and while the vendor's apt source or yum repository file exists: then
     * that package manager brings updates along with the system's, and a second route would only
     * offer the same package twice.
     */
    suspend fun runPollLoop() {
        // Never ends by itself; it stops only when its coroutine is cancelled, at the delay.
        while (true) {
            // Checked again on every pass, so a repository file added later stops polling without
            // a restart.
            val packageManaged = File(config.aptSourcesFile).exists() || File(config.yumRepoFile).exists()
            if (!sparkleLoadedFn() && !packageManaged) check()
            delay(POLL_INTERVAL)
        }
    }

    /**
     * Reads the manifest again, so the install uses the assets published now, and hands the
     * result to [block] when it is still newer than the running version.
     */
    suspend fun refreshAndDownload(block: suspend (UpdaterState.Available) -> Unit) {
        // check also sets state, so a failed recheck shows CheckFailed and block is not called.
        check()?.let { block(it) }
    }

    /**
     * Downloads [asset] into [UpdaterConfig.downloadDir], verifies its detached signature against
     * the configured key and starts its installer. Ends in Launched or in the failed state of the
     * step that stopped it; a download that is not verified is deleted and never started.
     */
    suspend fun downloadAndInstall(version: String, releaseUrl: String, asset: ReleaseAsset) {
        mutableState.value = UpdaterState.Downloading(version)
        val file = File(config.downloadDir, config.downloadFilePrefix + asset.name)
        // The installer body is streamed straight to the file; the .asc signature comes back as
        // bytes.
        val signature = try {
            config.downloadDir.mkdirs()
            get(asset.url, HttpResponse.BodyHandlers.ofFile(file.toPath()), DOWNLOAD_TIMEOUT)
            get(asset.signatureUrl, HttpResponse.BodyHandlers.ofByteArray(), REQUEST_TIMEOUT)
        } catch (e: IOException) {
            return fail(file, UpdaterState.DownloadFailed(e.toString()), releaseUrl)
        } catch (e: IllegalArgumentException) {
            // URI.create throws this for a malformed asset or signature URL.
            return fail(file, UpdaterState.DownloadFailed(e.toString()), releaseUrl)
        }
        mutableState.value = UpdaterState.Verifying(version)
        // Verification reads the whole file, so it runs on the IO dispatcher. Any exception while
        // parsing the key or signature becomes the problem text.
        val problem = withContext(Dispatchers.IO) {
            try {
                signatureProblem(file, signature)
            } catch (
                @Suppress("TooGenericExceptionCaught")
                e: Exception,
            ) {
                e.toString()
            }
        }
        // fail deletes the unverified file before publishing the failure.
        if (problem != null) return fail(file, UpdaterState.VerifyFailed(problem), releaseUrl)
        mutableState.value = try {
            // Launched means the process started, not that installation finished.
            withContext(Dispatchers.IO) { startInstaller(file) }
            UpdaterState.Launched(version)
        } catch (e: IOException) {
            log.warn("Installer for {} did not start; release page: {}", version, releaseUrl, e)
            UpdaterState.LaunchFailed(e.toString())
        }
    }

    /** Says that the release has no installer for this system and where its page is. */
    fun notifyNoInstallerForOs(version: String, releaseUrl: String) {
        log.warn("No installer of release {} fits this system; release page: {}", version, releaseUrl)
        mutableState.value = UpdaterState.NoInstallerForOs(version, releaseUrl)
    }

    /** Reads the manifest and sets the state; returns the release when it is newer. */
    private suspend fun check(): UpdaterState.Available? {
        val next = try {
            val manifest = manifestJson.decodeFromString<Manifest>(
                get(config.manifestUrl, HttpResponse.BodyHandlers.ofString(), REQUEST_TIMEOUT),
            )
            if (isNewer(manifest.version, runningVersionFn())) available(manifest) else UpdaterState.UpToDate
        } catch (e: IOException) {
            UpdaterState.CheckFailed(e.toString())
        } catch (e: IllegalArgumentException) {
            // Also a manifest that is not the expected JSON (SerializationException).
            UpdaterState.CheckFailed(e.toString())
        }
        // Written for every outcome, so a failed check replaces an earlier Available.
        mutableState.value = next
        return next as? UpdaterState.Available
    }

    private fun available(manifest: Manifest): UpdaterState.Available {
        val version = manifest.version
        // With version 1.0.4 and suffix -linux-amd64.deb, the name is assetFilePrefix plus
        // "1.0.4-linux-amd64.deb". The base URLs are joined with no separator before "1.0.4/", and
        // the signature URL adds ".asc".
        val assets = manifest.installers.map { suffix ->
            val name = config.assetFilePrefix + version + suffix
            ReleaseAsset(
                name = name,
                url = "${config.installerBaseUrl}$version/$name",
                signatureUrl = "${config.signatureBaseUrl}$version/$name.asc",
            )
        }
        // Any query is cut from the releases page URL before "/tag/" and the tag are appended.
        val releaseUrl = config.releasesPageUrl.substringBefore('?') + "/tag/" + config.releaseTagPrefix + version
        return UpdaterState.Available(version, releaseUrl, assets, assetsHydrated = true)
    }

    /** GET with the configured User-Agent; anything but 200 is an [IOException]. */
    private suspend fun <T> get(url: String, handler: HttpResponse.BodyHandler<T>, timeout: Duration): T {
        val request = HttpRequest.newBuilder(URI.create(url))
            .header("User-Agent", config.userAgent)
            .timeout(timeout)
            .GET()
            .build()
        // sendAsync with await suspends without holding a thread during the transfer.
        val response = http.sendAsync(request, handler).await()
        // For the file handler, the body is already on disk when the status is checked. A non-200
        // body still lands in the file, which fail then deletes.
        if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()} for $url")
        return response.body()
    }

    private fun fail(file: File, failed: UpdaterState, releaseUrl: String) {
        file.delete()
        log.warn("Update failed: {}; release page: {}", failed, releaseUrl)
        mutableState.value = failed
    }

    /**
     * Null when [signature] (armored or binary) is a good signature of [file] by the key with the
     * configured fingerprint, read from the configured classpath resource; else why not.
     */
    private fun signatureProblem(file: File, signature: ByteArray): String? {
        val keyStream = Updater::class.java.classLoader.getResourceAsStream(config.signingKeyResource)
            ?: return "signing key resource ${config.signingKeyResource} is missing"
        // Whitespace is removed, so a fingerprint written in spaced groups still matches the
        // unbroken hex of the key.
        val wanted = config.signingKeyFingerprint.filterNot { it.isWhitespace() }
        // getDecoderStream accepts both armored and binary keys. Every public key of every ring,
        // subkeys included, is compared by hex fingerprint, ignoring case.
        val key = keyStream.use { PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(it), BcKeyFingerprintCalculator()) }
            .flatMap { ring -> ring.publicKeys.asSequence().toList() }
            .firstOrNull { Hex.toHexString(it.fingerprint).equals(wanted, ignoreCase = true) }
            ?: return "no key with fingerprint $wanted in ${config.signingKeyResource}"
        // Only the first object is read, and it must be a signature list.
        val signatures = BcPGPObjectFactory(PGPUtil.getDecoderStream(signature.inputStream())).nextObject()
            as? PGPSignatureList ?: return "not a detached signature"
        // The signature is chosen by key ID, so signatures by other keys are ignored.
        val sig = signatures.firstOrNull { it.keyID == key.keyID } ?: return "not signed by key $wanted"
        sig.init(BcPGPContentVerifierBuilderProvider(), key)
        // Streams the file in 64 KiB chunks, so a large installer never sits whole in memory.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                sig.update(buffer, 0, n)
            }
        }
        return if (sig.verify()) null else "signature does not match the download"
    }

    /**
     * Starts the installer by its kind: a Linux package through the tool that installs it (as
     * root via pkexec, which asks for an administrator), a .dmg opened for the user, anything else
     * (the Windows .exe) run itself. The kiosk exits next, so output is discarded.
     */
    private fun startInstaller(file: File) {
        val path = file.absolutePath
        // Chosen by file extension. An .exe falls to the last case and is marked executable so it
        // can be run directly.
        val command = when (file.extension) {
            "deb" -> listOf("pkexec", "dpkg", "-i", path)
            "rpm" -> listOf("pkexec", "rpm", "-U", path)
            "dmg" -> listOf("open", path)
            else -> listOf(path).also { file.setExecutable(true) }
        }
        // start returns once the process is launched and does not wait for it. A launch failure
        // throws IOException, which downloadAndInstall turns into LaunchFailed.
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}

/** Whether dotted version [candidate] is above [running], comparing each part as a number. */
private fun isNewer(candidate: String, running: String): Boolean {
    // Keeps each part's leading digits. An empty, non-numeric or Int-overflowing part counts as 0,
    // so "1.0.4-beta" gives [1,0,4] and "1.x" gives [1,0].
    fun parts(v: String) = v.split('.').map { part -> part.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
    val a = parts(candidate)
    val b = parts(running)
    // Missing parts count as 0, so 1.0 equals 1.0.0. For 1.0.4 against 1.0.3, the first non-zero
    // diff is at i=2 and equals 1, so the result is true.
    for (i in 0 until maxOf(a.size, b.size)) {
        val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    // Equal versions are not newer.
    return false
}
