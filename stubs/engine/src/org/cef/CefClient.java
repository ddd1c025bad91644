// Stand-in for org.cef.CefClient of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefMessageRouter;
import org.cef.browser.CefRendering;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;

/**
 * Holds the handlers and message routers its browsers consult, as the engine's client does.
 * Both the JBR path and KCEF's client (which wraps one of these) end up here.
 */
public class CefClient {
    /** Read live by the browsers' pages, so a router added after a browser still gets queries. */
    final List<CefMessageRouter> routers = new CopyOnWriteArrayList<>();
    private final List<StandInBrowser> browsers = new CopyOnWriteArrayList<>();
    private volatile CefLoadHandler loadHandler;
    private volatile CefRequestHandler requestHandler;

    CefClient() {}

    public synchronized void addMessageRouter(CefMessageRouter router) {
        if (!routers.contains(router)) routers.add(router);
    }

    public CefClient addLoadHandler(CefLoadHandler handler) {
        // Here a later handler replaces the earlier one, and addRequestHandler does the same;
        // JCEF's client keeps the first handler it was given and ignores later ones.
        loadHandler = handler;
        return this;
    }

    public CefClient addRequestHandler(CefRequestHandler handler) {
        requestHandler = handler;
        return this;
    }

    protected CefLoadHandler getLoadHandler() {
        return loadHandler;
    }

    protected CefRequestHandler getRequestHandler() {
        return requestHandler;
    }

    /** The rendering is ignored: every stand-in browser shows its page panel and paints nothing. */
    public CefBrowser createBrowser(String url, CefRendering rendering, boolean isTransparent) {
        StandInBrowser browser = new StandInBrowser(this);
        browsers.add(browser);
        browser.navigate(url);
        return browser;
    }

    public void dispose() {
        for (StandInBrowser browser : browsers) browser.close(true);
        browsers.clear();
    }
}
