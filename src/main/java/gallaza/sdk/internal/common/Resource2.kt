package gallaza.sdk.internal.common

import com.gallaza.idenfysdk.core.networking.Resource

/**
 * The name the view models use for [Resource].
 */
typealias Resource2<T> = Resource<T>
