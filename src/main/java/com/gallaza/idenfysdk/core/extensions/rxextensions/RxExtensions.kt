package com.gallaza.idenfysdk.core.extensions.rxextensions

import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * Resubscribes after an error up to maxRetries times, waiting waitTime seconds before each retry;
 * with increaseBackOff the wait grows with the attempt (1x, 2x, 3x ...). After the last retry the
 * error goes downstream.
 */
fun <T> Observable<T>.retryWhenError(maxRetries: Int, waitTime: Long, increaseBackOff: Boolean): Observable<T> =
    retryWhen { errors ->
        errors.zipWith(Observable.range(1, maxRetries + 1), io.reactivex.functions.BiFunction<Throwable, Int, Pair<Throwable, Int>> { error, attempt -> error to attempt })
            .flatMap { (error, attempt) ->
                if (attempt > maxRetries) {
                    // This branch runs on the error that follows the last retry. With maxRetries
                    // 0, the first error passes straight down.
                    Observable.error<Long>(error)
                } else {
                    // For example, maxRetries 3 and waitTime 2 with back-off wait 2, 4 and 6
                    // seconds, and then the fourth error is emitted.
                    Observable.timer(if (increaseBackOff) waitTime * attempt else waitTime, TimeUnit.SECONDS)
                }
            }
    }
