// Stand-in for org.cef.callback.CefQueryCallback of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.callback;

public interface CefQueryCallback {
    void success(String response);

    void failure(int errorCode, String errorMessage);
}
