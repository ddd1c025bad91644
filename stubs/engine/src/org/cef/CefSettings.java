// Stand-in for org.cef.CefSettings of JCEF (dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef;

/** Engine settings; the stand-in engine reads none of them. */
public class CefSettings {
    public CefSettings() {}
}
