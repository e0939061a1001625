/*
 * Declares one connect operation that takes an activity, device type and user token and emits
 * DeviceResults.
 */
package com.telrero.keybreeze.device

import com.telrero.keybreeze.ui.BaseActivity
import io.reactivex.Observable

interface LocalDeviceProvider {
    fun connect(activity: BaseActivity, deviceType: DeviceType, userAccessToken: String): Observable<DeviceResults>
}
