package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * What the probe knows about the backend: [outageDetectedSince] is when the origin stopped
 * answering, or null while it answers.
 */
data class OutageState(
    val outageDetectedSince: Instant? = null,
)

/**
 * Watches the backend at [apiOrigin] by asking `/health` every [interval], starting at
 * construction, in [scope]. Any HTTP response counts as answering, since the question is whether
 * the origin is reachable, not whether it is healthy; only a failed or timed-out exchange marks
 * an outage.
 */
class OutageProbe(
    apiOrigin: String,
    scope: CoroutineScope,
    interval: kotlin.time.Duration = 5.seconds,
) {
    /** The page's backend config: the cloud API at [apiOrigin], which the probe never changes. */
    val config: StateFlow<BackendConfig> = MutableStateFlow(cloudBackendConfig(apiOrigin)).asStateFlow()

    private val _state = MutableStateFlow(OutageState())
    val state: StateFlow<OutageState> = _state.asStateFlow()

    // Timeouts stay below the interval so one hung probe cannot delay the next one.
    private val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
    private val request = HttpRequest.newBuilder(URI.create(apiOrigin.trimEnd('/') + "/health"))
        .timeout(Duration.ofSeconds(3))
        .GET()
        .build()

    init {
        scope.launch {
            while (isActive) {
                val answering = withContext(Dispatchers.IO) {
                    runCatching { client.send(request, HttpResponse.BodyHandlers.discarding()) }.isSuccess
                }
                // The first failure's time is kept through later failures, so it marks when the
                // outage began.
                _state.update { current ->
                    when {
                        answering -> OutageState(outageDetectedSince = null)
                        current.outageDetectedSince == null -> OutageState(outageDetectedSince = Instant.now())
                        else -> current
                    }
                }
                delay(interval)
            }
        }
    }
}
