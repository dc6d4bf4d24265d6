package com.gallaza.gallazaSdk.liveness.state

/**
 * What the face camera screen shows of the liveness session.
 */
sealed class LivenessUIState

/**
 * Singletons, so the states compare by identity and a when over the sealed class needs no else
 * branch.
 */
object LivenessIdleState : LivenessUIState()

object LivenessFinishedState : LivenessUIState()

object LivenessFailedState : LivenessUIState()
