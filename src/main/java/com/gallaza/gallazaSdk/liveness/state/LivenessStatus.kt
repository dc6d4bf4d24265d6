package com.gallaza.gallazaSdk.liveness.state

/**
 * The liveness session: finished, its session id, failed; (false, null, false) when none runs.
 */
data class LivenessStatus(val finished: Boolean, val sessionId: String?, val failed: Boolean)
