// Stand-in for org.cef.browser.CefRendering of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.browser;

import java.awt.Component;
import org.cef.handler.CefRenderHandler;

/** How a browser is drawn; the stand-in browsers draw the same page panel for all of them. */
public abstract class CefRendering {
    public static final CefRendering DEFAULT = new CefRendering() {};
    public static final CefRendering OFFSCREEN = new CefRendering() {};

    private CefRendering() {}

    /** Off-screen rendering into a caller's component through its render handler. */
    public static final class CefRenderingWithHandler extends CefRendering {
        private final CefRenderHandler renderHandler;
        private final Component component;

        public CefRenderingWithHandler(CefRenderHandler renderHandler, Component component) {
            this.renderHandler = renderHandler;
            this.component = component;
        }

        public CefRenderHandler getRenderHandler() {
            return renderHandler;
        }

        public Component getComponent() {
            return component;
        }
    }
}
