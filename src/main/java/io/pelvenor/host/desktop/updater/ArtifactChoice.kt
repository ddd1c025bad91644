/*
 * Chooses the installer that fits the running system, as an asset-name suffix, from JVM system
 * properties and which package tools are present. It then finds the matching asset in a release.
 * The suffixes must equal those the manifest lists, because Updater builds asset names by
 * appending them.
 */
package io.pelvenor.host.desktop.updater

import java.io.File

/** The installer kind for this system, named by the suffix that ends its asset name. */
sealed class ArtifactChoice {
    data class Available(val suffix: String) : ArtifactChoice()

    data object Unsupported : ArtifactChoice()
}

/**
 * The installer kind for this OS and architecture: a Windows x64 .exe, a macOS .dmg (arm64 or
 * x64), or a Linux amd64/arm64 package. Linux takes a .deb where dpkg is installed, else an .rpm
 * where rpm is, because that tool is what installs it (see [Updater.downloadAndInstall]).
 */
fun selectArtifactSuffix(): ArtifactChoice {
    // orEmpty turns a missing property into an empty string, which matches no case and ends as
    // Unsupported.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    val arch = System.getProperty("os.arch").orEmpty().lowercase()
    // Two spellings are accepted for each architecture.
    val x64 = arch == "amd64" || arch == "x86_64"
    val arm64 = arch == "aarch64" || arch == "arm64"
    val linuxPackage = when {
        // dpkg is preferred when both tools exist.
        File("/usr/bin/dpkg").exists() -> "deb"
        File("/usr/bin/rpm").exists() -> "rpm"
        else -> null
    }
    val suffix = when {
        os.startsWith("windows") && x64 -> "-windows-x64.exe"
        // "Mac OS X" lowercases to "mac os x". With aarch64 this gives -macos-arm64.dmg.
        os.startsWith("mac") && (x64 || arm64) -> if (arm64) "-macos-arm64.dmg" else "-macos-x64.dmg"
        // For example, linux with amd64 and dpkg gives -linux-amd64.deb. Linux with neither dpkg
        // nor rpm is Unsupported.
        os.startsWith("linux") && (x64 || arm64) && linuxPackage != null ->
            (if (arm64) "-linux-arm64." else "-linux-amd64.") + linuxPackage
        else -> null
    }
    return suffix?.let { ArtifactChoice.Available(it) } ?: ArtifactChoice.Unsupported
}

/** The asset of the [choice]'s kind, or null when the release has none. */
fun selectReleaseAsset(assets: List<ReleaseAsset>, choice: ArtifactChoice.Available): ReleaseAsset? =
    assets.firstOrNull { it.name.endsWith(choice.suffix) }
