/*
 * On a true value, polls the repository's authentication check on an IO thread, repeating
 * checkingDelay seconds after each completion until processingStatus equals FINISHED, ignoring
 * case. Each result reaches authResultLiveData on the main thread and hides loading; errors go to
 * the repository's handler. False or null does nothing.
 */
package com.gallaza.gallazaSdk.core.ui.viewmodel

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.gallaza.idenfysdk.core.networking.Resource
import java.util.concurrent.TimeUnit

/**
 * Polls the authentication result until its processing status is "FINISHED".
 */
internal class PollingTrigger(private val model: CameraViewModel) : Consumer<Boolean> {
    override fun accept(isPolling: Boolean?) {
        if (isPolling == true) {
            // Emits false to identificationRequestSubject, if set, before polling starts.
            model.identificationRequestSubject?.onNext(false)

            // Defer re-runs checkAuthentication on every resubscription, so each repeat issues a
            // fresh request after checkingDelay seconds.
            model.authDisposable.add(Observable.defer { model.repository.checkAuthentication() }
                .repeatWhen { completed -> completed.delay(model.checkingDelay, TimeUnit.SECONDS) }
                .takeUntil { response -> response.processingStatus.equals("FINISHED", true) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ authResult ->
                    model.authResultLiveData.value = Resource.success(authResult)

                    // A FINISHED result is stored on the model, then authDisposable is cleared,
                    // disposing this poll and any other subscription it holds.
                    if (authResult?.processingStatus.equals("FINISHED", true)) {
                        model.authResult = authResult

                        model.authDisposable.clear()
                    }
                    model.setLoadingVisible(false)
                }, { error -> model.repository.handleError(error) }
                ))
        }
    }
}
