package gallaza.sdk.internal.common

/**
 * Tells that every upload of the identification is done, or that processing has started.
 */
class ProcessUploadCompletion(val completed: Boolean = true)
