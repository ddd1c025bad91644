// Stand-in for dev.datlag.kcef.KCEFBrowser of KCEF (dev.datlag:kcef 2024.04.20.4); see stubs/engine.
package dev.datlag.kcef

import org.cef.browser.CefBrowser

/** KCEF's browser: everything is the wrapped [CefBrowser]'s, so both paths show the same page. */
class KCEFBrowser(val client: KCEFClient, browser: CefBrowser) : CefBrowser by browser
