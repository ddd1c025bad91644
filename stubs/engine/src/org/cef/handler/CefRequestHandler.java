// Stand-in for org.cef.handler.CefRequestHandler of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

/**
 * JCEF's interface declares many more request callbacks.
 */
public interface CefRequestHandler {
    /** True cancels the navigation. */
    boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect);
}
