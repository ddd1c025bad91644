package io.pelvenor.host.desktop

import java.awt.GraphicsConfiguration
import java.awt.GraphicsDevice
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Properties

/**
 * Names one connected screen. The device id alone can repeat or shift between setups, so the
 * screen's bounds are part of the key: it stays the same across restarts while the layout does,
 * and two screens never share it.
 */
data class ScreenKey(
    val id: String,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)

/** A connected screen: its [key] and its default [config]. */
data class ScreenChoice(
    val key: ScreenKey,
    val config: GraphicsConfiguration,
)

/**
 * Finds the screens the kiosk window can be placed on. Needs a display: headless, AWT throws
 * HeadlessException.
 */
object ScreenPlacement {
    /** The screen named by [key] when it is connected, else the primary screen. */
    fun resolve(key: ScreenKey?): ScreenChoice =
        listScreens().firstOrNull { it.key == key }
            ?: choiceOf(GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice)

    /** Every connected screen, in the order the system lists them. */
    fun listScreens(): List<ScreenChoice> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map(::choiceOf)

    private fun choiceOf(device: GraphicsDevice): ScreenChoice {
        val config = device.defaultConfiguration
        val b = config.bounds
        return ScreenChoice(ScreenKey(device.iDstring, b.x, b.y, b.width, b.height), config)
    }
}

/**
 * Keeps the chosen [ScreenKey] in a .properties [file]. A missing or garbled file loads as null,
 * which places the window on the primary screen.
 */
class FileScreenKeyStore(private val file: File) {
    fun load(): ScreenKey? {
        if (!file.exists()) return null
        return runCatching {
            val props = Properties().apply { file.inputStream().use { load(it) } }
            ScreenKey(
                id = props.getProperty("id") ?: return null,
                x = props.getProperty("x")?.toIntOrNull() ?: return null,
                y = props.getProperty("y")?.toIntOrNull() ?: return null,
                width = props.getProperty("width")?.toIntOrNull() ?: return null,
                height = props.getProperty("height")?.toIntOrNull() ?: return null,
            )
        }.getOrNull()
    }

    /**
     * Called from a menu click: a failed write is dropped so it cannot take the kiosk window down;
     * the window still moves, only the choice is not remembered.
     */
    fun save(key: ScreenKey) {
        val props = Properties().apply {
            setProperty("id", key.id)
            setProperty("x", key.x.toString())
            setProperty("y", key.y.toString())
            setProperty("width", key.width.toString())
            setProperty("height", key.height.toString())
        }
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }
    }
}
