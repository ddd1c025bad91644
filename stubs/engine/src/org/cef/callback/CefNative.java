// Stand-in for org.cef.callback.CefNative of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.callback;

public interface CefNative {
    long getNativeRef(String identifier);

    void setNativeRef(String identifier, long nativeRef);
}
