// Stand-in for org.cef.handler.CefRequestHandlerAdapter of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.network.CefRequest;

/**
 * Only onBeforeBrowse has a default here; JCEF's adapter also defaults the handler's other
 * callbacks.
 */
public abstract class CefRequestHandlerAdapter implements CefRequestHandler {
    public CefRequestHandlerAdapter() {}

    @Override
    public boolean onBeforeBrowse(CefBrowser browser, CefFrame frame, CefRequest request, boolean userGesture, boolean isRedirect) {
        return false;
    }
}
