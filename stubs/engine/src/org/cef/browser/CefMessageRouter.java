// Stand-in for org.cef.browser.CefMessageRouter of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;

/** Routes the page's query-function calls to its handlers, first to last, until one takes it. */
public abstract class CefMessageRouter {
    private final CefMessageRouterConfig config;

    protected CefMessageRouter(CefMessageRouterConfig config) {
        this.config = config;
    }

    public static final CefMessageRouter create(CefMessageRouterConfig config) {
        return new HandlerList(config);
    }

    public abstract void dispose();

    public final CefMessageRouterConfig getMessageRouterConfig() {
        return config;
    }

    /** Adds at the front when {@code first}; a handler already added is refused. */
    public abstract boolean addHandler(CefMessageRouterHandler handler, boolean first);

    public abstract boolean removeHandler(CefMessageRouterHandler handler);

    /**
     * Offers one query to the handlers; true when one took it. Package-private so that only the
     * stand-in's page calls it and no caller outside depends on it.
     */
    boolean route(CefBrowser browser, CefFrame frame, long queryId, String request, CefQueryCallback callback) {
        return false;
    }

    /** Names of the page's functions: the query call and its cancel call. */
    public static class CefMessageRouterConfig {
        public String jsQueryFunction;
        public String jsCancelFunction;

        public CefMessageRouterConfig(String queryFunction, String cancelFunction) {
            jsQueryFunction = queryFunction;
            jsCancelFunction = cancelFunction;
        }
    }

    private static final class HandlerList extends CefMessageRouter {
        private final List<CefMessageRouterHandler> handlers = new CopyOnWriteArrayList<>();

        HandlerList(CefMessageRouterConfig config) {
            super(config);
        }

        @Override
        public synchronized boolean addHandler(CefMessageRouterHandler handler, boolean first) {
            if (handlers.contains(handler)) return false;
            if (first) handlers.add(0, handler);
            else handlers.add(handler);
            return true;
        }

        @Override
        public boolean removeHandler(CefMessageRouterHandler handler) {
            return handlers.remove(handler);
        }

        @Override
        public void dispose() {
            handlers.clear();
        }

        @Override
        boolean route(CefBrowser browser, CefFrame frame, long queryId, String request, CefQueryCallback callback) {
            for (CefMessageRouterHandler handler : handlers) {
                // persistent is always false here; in JCEF it is whatever the page's query call
                // asked for.
                if (handler.onQuery(browser, frame, queryId, request, false, callback)) return true;
            }
            return false;
        }
    }
}
