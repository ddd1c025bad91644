// Stand-in for dev.datlag.kcef.KCEFBuilder of KCEF (dev.datlag:kcef 2024.04.20.4); see stubs/engine.
package dev.datlag.kcef

import java.io.File

/** Engine options for [KCEF.init]. */
class KCEFBuilder {
    /** Where the engine keeps its bundle; the stand-in has none to put there, but makes the folder. */
    var installDir: File? = null
        private set

    fun installDir(dir: File): KCEFBuilder = apply { installDir = dir }
}
