package com.gallaza.gallazaSdk.helpers

/**
 * The identification statuses the backend answers with.
 */
enum class GallazaIdentificationStatus(val status: String) {
    /**
     * Each status string equals its constant's name, so valueOf(status) finds the constant.
     */
    APPROVED("APPROVED"),
    DENIED("DENIED"),
    SUSPECTED("SUSPECTED"),
    REVIEWING("REVIEWING")
}
