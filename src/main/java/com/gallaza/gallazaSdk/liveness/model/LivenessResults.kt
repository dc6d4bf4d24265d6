package com.gallaza.gallazaSdk.liveness.model

import com.gallaza.idenfyliveness.LivenessCheck

/**
 * A passed liveness step with the checks to upload.
 */
class LivenessResults(override val results: List<LivenessCheck>) : LivenessResult(true, results, false)
