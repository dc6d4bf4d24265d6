package com.gallaza.gallazaSdk.liveness.model

import com.gallaza.idenfyliveness.LivenessCheck

/**
 * The outcome of the liveness step; an empty one (false, null, false) after it was used.
 */
open class LivenessResult(val success: Boolean, open val results: List<LivenessCheck>?, val failed: Boolean)
