// Stand-in for org.cef.handler.CefMessageRouterHandler of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefNative;
import org.cef.callback.CefQueryCallback;

public interface CefMessageRouterHandler extends CefNative {
    /** True when this handler takes the query (and answers it through {@code callback}). */
    boolean onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback);

    void onQueryCanceled(CefBrowser browser, CefFrame frame, long queryId);
}
