// Stand-in for org.cef.CefApp of JCEF (dev.datlag:jcef 2024.04.20.4): no Chromium is loaded; see stubs/engine.
package org.cef;

import java.util.ArrayList;
import java.util.List;

/** The process-wide engine: one instance until disposed, handing out clients. */
public class CefApp {
    private static CefApp instance;

    private final List<CefClient> clients = new ArrayList<>();

    private CefApp() {}

    /** There is no native library to load, so start-up always succeeds. */
    public static boolean startup(String[] args) {
        return true;
    }

    public static synchronized CefApp getInstance(String[] args, CefSettings settings) {
        if (instance == null) instance = new CefApp();
        return instance;
    }

    public synchronized CefClient createClient() {
        CefClient client = new CefClient();
        clients.add(client);
        return client;
    }

    /** Disposes every client; a later getInstance starts a fresh engine. */
    public final synchronized void dispose() {
        for (CefClient client : clients) client.dispose();
        clients.clear();
        synchronized (CefApp.class) {
            if (instance == this) instance = null;
        }
    }
}
