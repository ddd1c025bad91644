/*
 * Tests Updater against a local HTTP server that serves the bytes the files map holds for a path,
 * or a 404, and records the last User-Agent. A check reads the manifest, compares its version with
 * runningVersionFn, and builds release URLs and assets from the config's prefixes. A download must
 * carry an armored OpenPGP signature from the public key loaded as a classpath resource and
 * matched by fingerprint before it is saved and launched. The signing test writes a freshly
 * generated key into the test classes folder, and stop removes it after every test.
 */
package io.pelvenor.host.desktop.updater

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyPacket
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.util.Date

class UpdaterTest {
    @TempDir
    lateinit var dir: File

    /**
     * Maps a request path to a response body, and tests add, swap or remove entries between calls.
     */
    private val files = mutableMapOf<String, ByteArray>()
    private var userAgent: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            userAgent = ex.requestHeaders.getFirst("User-Agent")
            val body = files[ex.requestURI.path]
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * This folder is on the test classpath, so a file written here can be found as a resource by
     * its bare name.
     */
    private val testClasses = File(UpdaterTest::class.java.protectionDomain.codeSource.location.toURI())

    @AfterEach
    fun stop() {
        server.stop(0)
        File(testClasses, KEY_RESOURCE).delete()
    }

    /**
     * Every URL points at the local server and every path into the temp dir, so the vendor list
     * and repo files are absent unless a test writes them.
     */
    private fun config(keyResource: String = "PUBLIC_GPG.asc", fingerprint: String = VENDOR_FINGERPRINT) =
        UpdaterConfig(
            "$base/latest/manifest.json", "kiosk-v", "$base/v", "$base/sig/v", "$base/releases?q=kiosk",
            "test-agent", keyResource, fingerprint, "$dir/vendor.list", "$dir/vendor.repo",
            "$base/appcast.xml", dir, "update-", "kiosk-",
        )

    /**
     * The running version is fixed at 1.0.9, so 1.0.10 must count as newer even though it sorts
     * lower as text, and 1.0.9 must not.
     */
    private fun updater(config: UpdaterConfig = config()) = Updater(config).apply { runningVersionFn = { "1.0.9" } }

    private fun publish(version: String) {
        // installers lists name suffixes; with the asset prefix and version they give names such
        // as kiosk-1.0.10-windows-x64.exe. The extra x field must be ignored.
        files["/latest/manifest.json"] = """{"version":"$version","installers":["-windows-x64.exe"],"x":1}""".toByteArray()
    }

    private suspend fun Updater.awaitState(done: (UpdaterState) -> Boolean) =
        withTimeout(10_000) { state.first(done) }

    @Test
    fun `checks report a newer version only and the poll loop checks unless another updater owns updates`() =
        runBlocking {
            publish("1.0.10")
            val u = updater()
            var offered: UpdaterState.Available? = null
            u.refreshAndDownload { offered = it }
            val available = u.state.value as UpdaterState.Available
            assertEquals(available, offered)
            val name = "kiosk-1.0.10-windows-x64.exe"
            assertEquals("1.0.10", available.latestVersion)
            // The release page is the releases base without its query, plus /tag/, the tag prefix
            // and the version. Downloads sit under v plus the version, and signatures under sig/v
            // with .asc added.
            assertEquals("$base/releases/tag/kiosk-v1.0.10", available.releaseUrl)
            assertEquals(listOf(ReleaseAsset(name, "$base/v1.0.10/$name", "$base/sig/v1.0.10/$name.asc")), available.assets)
            assertTrue(available.assetsHydrated)
            assertEquals("test-agent", userAgent)

            publish("1.0.9")
            u.refreshAndDownload { fail("1.0.9 is not newer than the running 1.0.9") }
            assertEquals(UpdaterState.UpToDate, u.state.value)

            publish("1.0.10")
            val polled = updater()
            // The loop runs inside runBlocking, so once its first check is seen the job is
            // cancelled to let the test finish.
            val job = launch { polled.runPollLoop() }
            polled.awaitState { it is UpdaterState.Available }
            job.cancel()

            val sparkle = updater().apply { sparkleLoadedFn = { true } }
            // withTimeoutOrNull ends a loop that would keep running; a state still Idle afterwards
            // shows that no check ran in the 300 ms.
            withTimeoutOrNull(300) { sparkle.runPollLoop() }
            // The vendor list file is written only after the sparkle run, so only the apt updater
            // sees another updater owning updates.
            File(dir, "vendor.list").writeText("deb https://example/ stable main")
            val apt = updater()
            withTimeoutOrNull(300) { apt.runPollLoop() }
            assertEquals(UpdaterState.Idle, sparkle.state.value)
            assertEquals(UpdaterState.Idle, apt.state.value)
        }

    @Test
    fun `only a download signed by the configured key is launched`() = runBlocking {
        // A fresh 2048-bit RSA key in a v4 packet lets the test sign with a private key it holds.
        val pair = JcaPGPKeyPair(
            PublicKeyPacket.VERSION_4,
            PublicKeyAlgorithmTags.RSA_GENERAL,
            KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair(),
            Date(),
        )
        File(testClasses, KEY_RESOURCE).writeBytes(armored { pair.publicKey.encode(it) })
        // The fingerprint is built as spaced lowercase hex pairs while VENDOR_FINGERPRINT is
        // unspaced uppercase, so matching must ignore spacing and case.
        val fingerprint = pair.publicKey.fingerprint.joinToString(" ") { "%02x".format(it) }
        fun sign(data: ByteArray) = armored { out ->
            val gen = PGPSignatureGenerator(
                JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256),
                pair.publicKey,
            )
            // BINARY_DOCUMENT signs the bytes exactly as given, with no line-ending
            // canonicalisation.
            gen.init(PGPSignature.BINARY_DOCUMENT, pair.privateKey)
            gen.update(data)
            gen.generate().encode(out)
        }
        val marker = File(dir, "installed")
        // The installer is a shell script that creates the marker file, so a real launch can be
        // seen on disk.
        val installer = "#!/bin/sh\ntouch '${marker.path}'\n".toByteArray()
        val name = "kiosk-1.0.10-windows-x64.exe"
        files["/v1.0.10/$name"] = installer
        publish("1.0.10")
        val ours = updater(config(KEY_RESOURCE, fingerprint))
        // One attempt: refresh, download and install the single offered asset, then return the
        // state it ended in.
        val install: suspend Updater.() -> UpdaterState = {
            refreshAndDownload { downloadAndInstall(it.latestVersion, it.releaseUrl, it.assets.single()) }
            state.value
        }

        // A valid signature over different bytes must still fail verification.
        files["/sig/v1.0.10/$name.asc"] = sign("other bytes".toByteArray())
        assertTrue(ours.install() is UpdaterState.VerifyFailed)
        files["/sig/v1.0.10/$name.asc"] = sign(installer)
        // The shipped config names a key resource that is not there; a wrong fingerprint has no key.
        assertTrue(updater().install() is UpdaterState.VerifyFailed)
        assertTrue(updater(config(KEY_RESOURCE, "00".repeat(20))).install() is UpdaterState.VerifyFailed)
        files.remove("/v1.0.10/$name")
        // With the installer path answering 404, the attempt ends in DownloadFailed.
        assertTrue(ours.install() is UpdaterState.DownloadFailed)
        // None of the failed attempts may have run the installer or left it saved in the download
        // folder.
        assertFalse(marker.exists())
        assertFalse(File(dir, "update-$name").exists())

        files["/v1.0.10/$name"] = installer
        // The saved file is named with the download prefix plus the asset name.
        assertEquals(UpdaterState.Launched("1.0.10"), ours.install())
        assertTrue(File(dir, "update-$name").readBytes().contentEquals(installer))
        // The launched installer runs on its own, so the marker is polled for up to 10 s.
        withTimeout(10_000) { while (!marker.exists()) delay(50) }
    }

    @Test
    fun `selectReleaseAsset picks the asset of the chosen kind`() {
        val assets = listOf("kiosk-1-linux-amd64.deb", "kiosk-1-linux-arm64.deb", "kiosk-1-windows-x64.exe")
            .map { ReleaseAsset(it, "u/$it", "s/$it") }
        // Assets are chosen by name suffix, so -linux-arm64.deb picks the second one and a suffix
        // that no asset has gives null.
        assertEquals(assets[1], selectReleaseAsset(assets, ArtifactChoice.Available("-linux-arm64.deb")))
        assertNull(selectReleaseAsset(assets, ArtifactChoice.Available("-macos-arm64.dmg")))
    }

    private fun armored(write: (ArmoredOutputStream) -> Unit) =
        ByteArrayOutputStream().also { out -> ArmoredOutputStream(out).use(write) }.toByteArray()

    private companion object {
        const val KEY_RESOURCE = "updater-test-key.asc"
        const val VENDOR_FINGERPRINT = "C2EF70E978210056C5C82F42E588CB268697F7C3"
    }
}
