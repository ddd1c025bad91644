// Stand-in for org.cef.browser.CefBrowser of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.browser;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * JCEF's interface has many more methods, among them loadURL and reload.
 */
public interface CefBrowser {
    Component getUIComponent();

    String getURL();

    void executeJavaScript(String code, String url, int line);

    CefFrame getMainFrame();

    void createImmediately();

    void setWindowVisibility(boolean visible);

    void wasResized(int width, int height);

    void sendKeyEvent(KeyEvent e);

    void sendMouseEvent(MouseEvent e);

    void sendMouseWheelEvent(MouseWheelEvent e);

    void close(boolean force);

    void setFocus(boolean enable);
}
