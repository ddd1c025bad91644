// Stand-in for org.cef.browser.CefFrame of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.browser;

public interface CefFrame {
    String getURL();

    boolean isMain();

    void executeJavaScript(String code, String url, int line);
}
