package io.pelvenor.kiosk.desktop

import org.slf4j.LoggerFactory

/**
 * Named by string because a top-level property has no enclosing class to pass.
 */
private val log = LoggerFactory.getLogger("io.pelvenor.kiosk.desktop.PelvenorNativeBridge")

private const val NO_PRINTER = "no-printer"
