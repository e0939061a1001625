/*
 * Shows whether the local device is connected and lists the translators it reports. Successful
 * results from LocalTranslatorManager.devices feed the list adapter, which is built once when the
 * fragment is constructed. onResume combines the connection flag with the same device stream to
 * choose which of the status, list and empty views is visible, and it raises an alert on an error
 * result. The refresh button asks LocalDeviceManager to connect again, using the device type and
 * token held in SavedState.
 */
package com.telrero.keybreeze.ui

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telrero.keybreeze.R
import com.telrero.keybreeze.SavedState
import com.telrero.keybreeze.device.LocalDeviceManager
import com.telrero.keybreeze.device.LocalTranslatorManager
import com.telrero.keybreeze.device.Result
import com.telrero.keybreeze.extensions.and
import com.telrero.keybreeze.extensions.observeOnMain
import com.telrero.keybreeze.extensions.visible
import com.trello.rxlifecycle2.components.support.RxFragment
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_translator_status.view.*

class TranslatorStatusFragment : RxFragment() {
    // Created in init, before any view exists, and reused by every view the fragment inflates.
    private val adapter: TranslatorsAdapter

    // Throws ClassCastException if the fragment is hosted by any other activity.
    private fun mainActivity() = activity as MainActivity

    init {
        val translatorsObservable = LocalTranslatorManager.devices
                .flatMap {
                    // Error results are dropped here, so the list keeps its last data; errors are
                    // surfaced only by the onResume subscription.
                    when (it) {
                        is Result.Ok -> Observable.just(it.data)
                        is Result.Error -> Observable.empty()
                    }
                }
        adapter = TranslatorsAdapter(translatorsObservable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_translator_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.listView.adapter = adapter
        view.listView.layoutManager = LinearLayoutManager(context)
        view.listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        view.refreshButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both SavedState values are forced non-null, so a tap while either one is unset
                // throws NullPointerException.
                LocalDeviceManager.connect(
                        mainActivity(),
                        com.telrero.keybreeze.SavedState.deviceType!!,
                        com.telrero.keybreeze.SavedState.userJWTToken!!
                )
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // bindToLifecycle disposes this subscription at the event matching onResume, which is
        // onPause. As a result, each resume holds one fresh subscription.
        LocalDeviceManager.connected
                .and(LocalTranslatorManager.devices)
                .bindToLifecycle(this)
                .observeOnMain()
                .subscribe {
                    val (deviceConnected, result) = it
                    when (result) {
                        is Result.Ok -> {
                            // Skips the view updates once the fragment is detached from its
                            // context.
                            if (context == null) return@subscribe
                            val translators = result.data
                            // Example: when connected with no translators, only noneView is shown.
                            // When disconnected, only statusView is shown, whatever the list
                            // holds.
                            view!!.statusView.visible = !deviceConnected

                            view!!.listView.visible = deviceConnected && !translators.isEmpty()
                            view!!.noneView.visible = deviceConnected && translators.isEmpty()
                        }
                        is Result.Error -> {
                            Log.e("TranslatorStatusFragmen", "Unable to get translators", result.throwable)
                            // The safe call skips the alert when the fragment is detached.
                            context?.errorAlert(R.string.unable_to_get_translators, R.string.device_setup)
                        }
                    }
                }
    }
}
