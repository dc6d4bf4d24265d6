/*
 * Swallows every Throwable passed to it without logging or rethrowing.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import io.reactivex.functions.Consumer

internal object NoOpErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
