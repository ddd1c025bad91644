/*
 * Start-up states of the engine, reported through the init callback; they go from Initializing to
 * either Ready or Failed, and Failed carries a text reason.
 */
package io.pelvenor.host.desktop.compose

/**
 * Where bringing up the embedded browser engine stands: the window shows a loading screen while
 * [Initializing], the browser once [Ready], and the [Failed.message] otherwise.
 */
sealed class KcefInitState {
    object Initializing : KcefInitState()

    object Ready : KcefInitState()

    data class Failed(val message: String) : KcefInitState()
}
