// Stand-in for the kiosk page inside the Chromium of KCEF/JCEF (dev.datlag:kcef, dev.datlag:jcef 2024.04.20.4); see stubs/engine.
package org.cef.browser;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.cef.callback.CefQueryCallback;

/**
 * What a stand-in browser shows in place of the kiosk page: its address and how its load ended
 * (the HTTP status, or the load error), every script the program has run in the page, and a
 * one-line field that sends a query to the message routers as the page's query function would,
 * with each answer the program gives.
 * Nothing here answers a query itself. It is a heavyweight AWT panel, as the engine's own browser
 * component is, so that it shows above the window's Compose canvas.
 */
public final class StandInPage extends java.awt.Panel {
    /** Queries typed on screen run here, as the engine calls handlers off the Swing thread. */
    private static final ExecutorService ENGINE_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in-engine");
        thread.setDaemon(true);
        return thread;
    });

    private final CefBrowser browser;
    private final List<CefMessageRouter> routers;
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final AtomicLong queryIds = new AtomicLong();
    private final JLabel address = new JLabel(" ");
    private final JTextArea log = new JTextArea();
    private final JTextField input = new JTextField();

    /** {@code routers} is read at each query, so routers added later are asked too. */
    public StandInPage(CefBrowser browser, List<CefMessageRouter> routers) {
        super(new BorderLayout());
        this.browser = browser;
        this.routers = routers;
        log.setEditable(false);
        log.setLineWrap(true);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JPanel queryRow = new JPanel(new BorderLayout());
        queryRow.add(new JLabel("query: "), BorderLayout.WEST);
        queryRow.add(input, BorderLayout.CENTER);
        input.addActionListener(e -> {
            String request = input.getText();
            input.setText("");
            if (!request.isEmpty()) ENGINE_THREAD.execute(() -> query(request));
        });
        add(address, BorderLayout.NORTH);
        add(new JScrollPane(log), BorderLayout.CENTER);
        add(queryRow, BorderLayout.SOUTH);
    }

    public void showAddress(String text) {
        onEdt(() -> address.setText(text));
    }

    /** Keeps a script the program ran in the page; nothing runs it. */
    public void showScript(String code) {
        scripts.add(code);
        append("script:\n" + code);
    }

    /**
     * Sends {@code request} to each router's handlers in order, with the browser's main frame,
     * until one takes it; false when none did. Answers arrive through the callback, whenever the
     * program gives them.
     */
    public boolean query(String request) {
        append("> " + request);
        CefQueryCallback callback = new CefQueryCallback() {
            @Override
            public void success(String response) {
                answer(request, response);
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                answer(request, "failed " + errorCode + ": " + errorMessage);
            }
        };
        long queryId = queryIds.incrementAndGet();
        for (CefMessageRouter router : routers) {
            // Every query is sent as if from the main frame; in the engine, the frame is the one
            // whose script called the query function.
            if (router.route(browser, browser.getMainFrame(), queryId, request, callback)) return true;
        }
        append(request + " -> no handler took it");
        return false;
    }

    /** Scripts run in the page, oldest first. */
    public List<String> getScripts() {
        return List.copyOf(scripts);
    }

    /** Answers to queries, oldest first: the success text, or "failed CODE: MESSAGE". */
    public List<String> getAnswers() {
        return List.copyOf(answers);
    }

    private void answer(String request, String text) {
        answers.add(text);
        append(request + " -> " + text);
    }

    private void append(String line) {
        onEdt(() -> {
            log.append(line + "\n");
            log.setCaretPosition(log.getDocument().getLength());
        });
    }

    private static void onEdt(Runnable action) {
        if (SwingUtilities.isEventDispatchThread()) action.run();
        else SwingUtilities.invokeLater(action);
    }
}
