/*
 * Publishes the latest list of local translator devices, starting with an empty list.
 */
package com.telrero.keybreeze.device

import io.reactivex.subjects.BehaviorSubject

object LocalTranslatorManager {
    val devices = BehaviorSubject.createDefault<Result<List<LocalDevice>>>(Result.Ok(emptyList()))
}
