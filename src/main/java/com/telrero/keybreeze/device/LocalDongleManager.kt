/*
 * Holds app-wide BehaviorSubjects for the local device and its configuration status, so late
 * subscribers get the latest value. configure first resets status to NOT_CONNECTED, then publishes
 * the configurator's outcome as Ok, or its failure as Error.
 */
package com.telrero.keybreeze.device

import com.telrero.keybreeze.ui.BaseActivity
import io.reactivex.subjects.BehaviorSubject

object LocalDongleManager {
    val device = BehaviorSubject.create<Result<Optional<LocalDevice>>>()

    val status = BehaviorSubject.createDefault<Result<Status>>(Result.Ok(Status.NOT_CONNECTED))

    enum class Status {
        NOT_CONNECTED,
        CONNECTED,
        DEVICE_FOUND,
        NO_DEVICE_FOUND,
        NO_INTERNET_ACCESS
    }

    fun configure(activity: BaseActivity, device: LocalDevice?, userAccessToken: String) {
        status.onNext(Result.Ok(Status.NOT_CONNECTED))

        LocalDongleConfigurator
                .configure(activity, device, userAccessToken)
                .success {
                    status.onNext(Result.Ok(it))
                }
                .fail {
                    status.onNext(Result.Error(it))
                }
    }
}
