package com.gallaza.idenfysdk.core.models.documentTypeData

/**
 * The capture steps of an identification; the backend names them the same way.
 */
enum class Step {
    /**
     * Steps are compared with backend strings by name, so renaming one breaks the matching.
     */
    FRONT,
    BACK,
    FACE,
    PASSPORT_COVER,
    UTILITY_BILL,
    LIVENESS
}
