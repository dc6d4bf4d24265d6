package com.gallaza.idenfysdk.core.networking

/**
 * State of a request as the screens see it: IDLE until something is asked, then LOADING, then
 * SUCCESS or ERROR.
 */
enum class Status {
    /**
     * IDLE lets a screen tell a request that was never made apart from one in flight.
     */
    IDLE,
    LOADING,
    SUCCESS,
    ERROR
}
