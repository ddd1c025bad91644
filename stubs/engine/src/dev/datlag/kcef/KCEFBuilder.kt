// Stand-in for dev.datlag.kcef.KCEFBuilder of KCEF (dev.datlag:kcef 2024.04.20.4); see stubs/engine.
package dev.datlag.kcef

import java.io.File

/** Engine options for [KCEF.init]. */
class KCEFBuilder {
    /** Where the real engine keeps its bundle; the stand-in has none, so the folder is not used. */
    fun installDir(dir: File): KCEFBuilder = this
}
