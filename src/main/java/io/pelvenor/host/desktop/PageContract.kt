package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.server.bridgeJson
import kotlinx.serialization.json.JsonPrimitive

/*
 * The scripts the native bridge runs in the kiosk page. Every value is written into them as a JSON
 * literal, so no label, job id or reason can break out of the script.
 */

/**
 * Defines `window.PelvenorNative`, the page's whole view of the native side. Run on every page
 * load, so it simply (re)defines the object.
 *
 * Fields: `backendConfig` ({mode, apiOrigin}), `printerLabel` (string, "" when none),
 * `printerCandidate` ({kind, id, label} or null), `printerStatus` ({status, at}).
 *
 * Functions, each returning a Promise of the bridge's reply string (rejected with an Error
 * carrying the failure message):
 * - `persistPrinter(candidate)` binds {kind, id, label}: "ok" or "invalid-json"/"invalid-kind"/
 *   "invalid-id"/"invalid-host"/"invalid-port".
 * - `clearPrinter()` unbinds the printer: "ok".
 * - `requestManagerMenu()` opens the PIN-protected manager menu: "ok".
 * - `tcpPrint(jobId, base64)` prints to the bound printer: "queued" (the outcome follows as a
 *   `pelvenor:print-result` event) or "busy"/"no-printer"/"payload-too-large"/"invalid-payload".
 *   The job id must not contain ":".
 * - `startMdnsDiscovery()` / `stopMdnsDiscovery()` start and stop the printer search: "ok".
 *
 * Events on window (CustomEvent, payload in `detail`):
 * - `pelvenor:printer-snapshot` {printerLabel, printerCandidate, printerStatus}, also stored on the object.
 * - `pelvenor:discovered` the array of found printers [{kind, id, label, vendorId, productId}].
 * - `pelvenor:print-result` {jobId, ok, reason, at}, reason a short code or null.
 * - `pelvenor:backend-changed` the new backendConfig, also stored on the object.
 * - `pelvenor:open-printer-setup` (no detail): the operator asked for the printer setup screen.
 */
fun buildInstallSnippet(
    config: BackendConfig,
    printerLabel: String,
    candidateJson: String,
    statusJson: String,
): String = """
    (function () {
      function query(request) {
        return new Promise(function (resolve, reject) {
          window.__pelvenorNativeQuery({
            request: request,
            onSuccess: function (response) { resolve(response); },
            onFailure: function (errorCode, errorMessage) { reject(new Error(errorMessage)); },
          });
        });
      }
      window.PelvenorNative = {
        backendConfig: ${configJson(config)},
        printerLabel: ${literal(printerLabel)},
        printerCandidate: $candidateJson,
        printerStatus: $statusJson,
        persistPrinter: function (candidate) { return query("persistPrinter:" + JSON.stringify(candidate)); },
        clearPrinter: function () { return query("clearPrinter"); },
        requestManagerMenu: function () { return query("requestManagerMenu"); },
        tcpPrint: function (jobId, base64) { return query("tcpPrint:" + jobId + ":" + base64); },
        startMdnsDiscovery: function () { return query("startMdnsDiscovery"); },
        stopMdnsDiscovery: function () { return query("stopMdnsDiscovery"); },
      };
    })();
""".trimIndent()

fun buildPrinterSnapshotUpdate(label: String, candidateJson: String, statusJson: String): String =
    updateAndDispatch(
        "pelvenor:printer-snapshot",
        """{"printerLabel":${literal(label)},"printerCandidate":$candidateJson,"printerStatus":$statusJson}""",
        "Object.assign(window.PelvenorNative, detail);",
    )

/** [json] is a JSON array of [DiscoveredCandidate]. */
fun buildDiscoveredDispatch(json: String): String = updateAndDispatch("pelvenor:discovered", json)

fun buildPrintResultDispatch(jobId: String, ok: Boolean, reason: String?, at: String): String =
    updateAndDispatch(
        "pelvenor:print-result",
        """{"jobId":${literal(jobId)},"ok":$ok,"reason":${JsonPrimitive(reason)},"at":${literal(at)}}""",
    )

fun buildBackendChangedDispatch(config: BackendConfig): String =
    updateAndDispatch("pelvenor:backend-changed", configJson(config), "window.PelvenorNative.backendConfig = detail;")

fun buildOpenPrinterSetupDispatch(): String = updateAndDispatch("pelvenor:open-printer-setup", "null")

private fun literal(value: String): String = JsonPrimitive(value).toString()

private fun configJson(config: BackendConfig): String = bridgeJson.encodeToString(BackendConfig.serializer(), config)

/** Applies [update] to the object (when the snippet has run) and then tells the page. */
private fun updateAndDispatch(event: String, detailJson: String, update: String = ""): String = """
    (function () {
      var detail = $detailJson;
      ${if (update.isEmpty()) "" else "if (window.PelvenorNative) { $update }"}
      window.dispatchEvent(new CustomEvent(${literal(event)}, { detail: detail }));
    })();
""".trimIndent()
