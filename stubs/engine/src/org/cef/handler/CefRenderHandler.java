// Stand-in for org.cef.handler.CefRenderHandler of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.handler;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.ByteBuffer;
import org.cef.browser.CefBrowser;

/** Off-screen drawing; the stand-in browsers never call it. */
public interface CefRenderHandler {
    Rectangle getViewRect(CefBrowser browser);

    Point getScreenPoint(CefBrowser browser, Point viewPoint);

    double getDeviceScaleFactor(CefBrowser browser);

    void onPopupShow(CefBrowser browser, boolean show);

    void onPopupSize(CefBrowser browser, Rectangle size);

    void onPaint(CefBrowser browser, boolean popup, Rectangle[] dirtyRects, ByteBuffer buffer, int width, int height);

    boolean onCursorChange(CefBrowser browser, int cursorType);

    void updateDragCursor(CefBrowser browser, int operation);
}
