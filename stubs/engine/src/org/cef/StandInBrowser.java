// Stand-in for JCEF's browser implementation (dev.datlag:jcef 2024.04.20.4): a Swing page panel, no Chromium; see stubs/engine.
package org.cef;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.StandInPage;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.network.CefRequest;

/**
 * A browser that fetches its page but renders nothing and runs no script: it calls its client's
 * handlers the way the engine does for a main-frame load, and keeps every script it is asked to
 * run in its {@link StandInPage}.
 */
final class StandInBrowser implements CefBrowser {
    /** Fetches pages with the JVM's own trust settings. */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final CefClient client;
    private final StandInPage page;
    private final CefFrame mainFrame = new MainFrame();
    private volatile String url = "";

    StandInBrowser(CefClient client) {
        this.client = client;
        this.page = new StandInPage(this, client.routers);
    }

    /**
     * The request handler may refuse the navigation (true); otherwise the main frame is at
     * {@code target}, the load handler sees the load start, and the page is fetched off this
     * thread: the load handler then sees it end with the status that came back, or fail with why
     * nothing answered.
     */
    void navigate(String target) {
        if (target == null || target.isEmpty()) return;
        CefRequest request = new CefRequest() {
            @Override
            public String getURL() {
                return target;
            }
        };
        CefRequestHandler requestHandler = client.getRequestHandler();
        if (requestHandler != null && requestHandler.onBeforeBrowse(this, mainFrame, request, false, false)) {
            page.showAddress("refused: " + target);
            return;
        }
        url = target;
        page.showAddress(target);
        CefLoadHandler loadHandler = client.getLoadHandler();
        if (loadHandler != null) {
            loadHandler.onLoadingStateChange(this, true, false, false);
            loadHandler.onLoadStart(this, mainFrame, CefRequest.TransitionType.TT_EXPLICIT);
        }
        CompletableFuture<HttpResponse<Void>> fetch;
        try {
            // The HttpClient builder sets no redirect policy, so redirects are not followed and a
            // 3xx status ends the load; Chromium follows the redirect and asks onBeforeBrowse
            // again with isRedirect true.
            fetch = HTTP.sendAsync(HttpRequest.newBuilder(URI.create(target)).build(), BodyHandlers.discarding());
        } catch (IllegalArgumentException e) {
            fetch = CompletableFuture.failedFuture(e);
        }
        fetch.whenCompleteAsync((response, error) -> {
            if (error == null) {
                page.showAddress(target + "  (HTTP " + response.statusCode() + ")");
                if (loadHandler != null) loadHandler.onLoadEnd(this, mainFrame, response.statusCode());
            } else {
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                page.showAddress(target + "  (load error: " + cause + ")");
                if (loadHandler != null) loadHandler.onLoadError(this, mainFrame, CefLoadHandler.ErrorCode.ERR_FAILED, cause.toString(), target);
            }
            if (loadHandler != null) loadHandler.onLoadingStateChange(this, false, false, false);
        });
    }

    @Override
    public Component getUIComponent() {
        return page;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public void executeJavaScript(String code, String url, int line) {
        page.showScript(code);
    }

    @Override
    public CefFrame getMainFrame() {
        return mainFrame;
    }

    @Override
    public void createImmediately() {}

    @Override
    public void setWindowVisibility(boolean visible) {}

    @Override
    public void wasResized(int width, int height) {}

    @Override
    public void sendKeyEvent(KeyEvent e) {}

    @Override
    public void sendMouseEvent(MouseEvent e) {}

    @Override
    public void sendMouseWheelEvent(MouseWheelEvent e) {}

    @Override
    public void setFocus(boolean enable) {}

    @Override
    public void close(boolean force) {
        // Only the address text changes, and the page panel and its query field keep working
        // afterwards; the engine destroys the browser instead.
        page.showAddress("closed");
    }

    private final class MainFrame implements CefFrame {
        @Override
        public String getURL() {
            return url;
        }

        @Override
        public boolean isMain() {
            return true;
        }

        @Override
        public void executeJavaScript(String code, String url, int line) {
            page.showScript(code);
        }
    }
}
