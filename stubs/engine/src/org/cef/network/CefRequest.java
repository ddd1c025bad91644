// Stand-in for org.cef.network.CefRequest of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.network;

/**
 * Only getURL is declared here; JCEF's CefRequest also has many other accessors and a static
 * create factory.
 */
public abstract class CefRequest {
    protected CefRequest() {}

    public abstract String getURL();

    /** How a navigation began; the constants are the engine's, in its order. */
    public enum TransitionType {
        TT_LINK,
        TT_EXPLICIT,
        TT_AUTO_SUBFRAME,
        TT_MANUAL_SUBFRAME,
        TT_FORM_SUBMIT,
        TT_RELOAD,
    }
}
