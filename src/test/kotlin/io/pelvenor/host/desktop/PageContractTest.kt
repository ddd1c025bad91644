/*
 * Runs the page snippet from buildInstallSnippet in a node process with fake window hooks, then
 * parses the one JSON line the snippet logs. The fake __pelvenorNativeQuery records each request
 * string and answers success, except for clearPrinter, which fails. This shows how PelvenorNative
 * methods encode requests and how failures become rejected promises. A label packed with quotes, a
 * newline, script tags, a backslash, U+2028, a backtick and template syntax must come back
 * unchanged through install, result dispatch and snapshot update, so none of them breaks out of
 * its string literal.
 */
package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PageContractTest {
    @Test
    fun `install snippet answers queries and no value breaks out`() {
        val nasty = "a\"b'c\n</script><script>x()</script>\\ \u2028`\${y}"
        val config = BackendConfig("cloud", "https://api.example.com")
        val candidate = """{"kind":"tcp","id":"10.0.0.5:9100","label":"Bar"}"""
        val install = buildInstallSnippet(config, nasty, candidate, """{"status":"unknown","at":"t0"}""")
        // The snippet is inserted twice, and the sent list must still hold each call once, so
        // reinstalling must not double the hooks.
        val script = """
            globalThis.window = globalThis;
            const sent = [], events = [];
            window.__pelvenorNativeQuery = (q) => {
              sent.push(q.request);
              if (q.request === "clearPrinter") q.onFailure(-1, "forbidden"); else q.onSuccess("queued");
            };
            window.dispatchEvent = (e) => events.push({ type: e.type, detail: e.detail });
            $install
            $install
            const installedLabel = PelvenorNative.printerLabel;
            (async () => {
              const printed = await PelvenorNative.tcpPrint("job-1", "QUJD");
              await PelvenorNative.persistPrinter({ kind: "usb", id: "1-2", label: "L" });
              const failure = await PelvenorNative.clearPrinter().then(() => "resolved", (e) => e instanceof Error && e.message);
              ${buildPrintResultDispatch(nasty, false, "write-timeout", "t1")}
              ${buildPrinterSnapshotUpdate(nasty + "2", "null", "null")}
              console.log(JSON.stringify({ sent, printed, failure, installedLabel, label: PelvenorNative.printerLabel,
                config: PelvenorNative.backendConfig, events }));
            })();
        """.trimIndent()
        // node must be on the PATH, and stderr is merged into stdout so a script error appears in
        // the assertion message.
        val process = ProcessBuilder("node", "-e", script).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // readText has already blocked until node closed its output, so waitFor only collects the
        // exit status.
        process.waitFor(30, TimeUnit.SECONDS)
        assertEquals(0, process.exitValue(), output)
        val result = Json.parseToJsonElement(output).jsonObject
        fun text(key: String) = result[key]!!.jsonPrimitive.content
        // A request is the method name followed by its arguments joined with colons, with objects
        // as compact JSON, as in tcpPrint:job-1:QUJD.
        assertEquals(
            listOf("tcpPrint:job-1:QUJD", """persistPrinter:{"kind":"usb","id":"1-2","label":"L"}""", "clearPrinter"),
            result["sent"]!!.jsonArray.map { it.jsonPrimitive.content },
        )
        assertEquals("queued", text("printed"))
        // The clearPrinter rejection is an Error whose message is the failure text, without the
        // numeric code.
        assertEquals("forbidden", text("failure"))
        assertEquals(nasty, text("installedLabel"))
        assertEquals(nasty + "2", text("label"))
        // backendConfig exposes the BackendConfig values under the keys mode and apiOrigin.
        assertEquals(Json.parseToJsonElement("""{"mode":"cloud","apiOrigin":"https://api.example.com"}"""), result["config"])
        val events = result["events"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("pelvenor:print-result", "pelvenor:printer-snapshot"), events.map { it["type"]!!.jsonPrimitive.content })
        val detail = events[0]["detail"] as JsonObject
        assertEquals(nasty, detail["jobId"]!!.jsonPrimitive.content)
        assertEquals("write-timeout", detail["reason"]!!.jsonPrimitive.content)
        assertEquals("false", detail["ok"]!!.jsonPrimitive.content)
    }
}
