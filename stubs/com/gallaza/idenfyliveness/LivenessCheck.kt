// Stand-in for the liveness engine module: the result of one liveness session, as the SDK uploads it.
package com.gallaza.idenfyliveness

class LivenessCheck(
    var authToken: String?,
    val sessionId: String,
    val passed: Boolean,
    val score: Double
)
