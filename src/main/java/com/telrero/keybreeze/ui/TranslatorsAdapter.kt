/*
 * Shows a live stream of device lists as RecyclerView rows and lets each row rename its device or
 * start Wi-Fi setup. Each list emitted after attachment replaces translators and rebinds every
 * row. Binding sets the holder's translator, whose setter redraws the row. Both button handlers
 * redraw the row again once their async call succeeds, and on failure they log the error and show
 * an alert.
 */
package com.telrero.keybreeze.ui

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.telrero.keybreeze.R
import com.telrero.keybreeze.device.LocalDevice
import com.telrero.keybreeze.device.LocalDeviceManager
import com.telrero.keybreeze.extensions.observeOnMain
import com.trello.rxlifecycle2.kotlin.bindToLifecycle

import io.reactivex.Observable

import kotlinx.android.synthetic.main.translator_list_item.view.*

import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import org.jetbrains.anko.indeterminateProgressDialog

class TranslatorsAdapter(val items: Observable<List<LocalDevice>>) : RecyclerView.Adapter<TranslatorsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Assigning a device redraws the row at once, so a recycled holder shows the labels of the
         * device just bound to it.
         */
        var translator: LocalDevice? = null
            set(value) {
                field = value
                updateView()
            }

        init {
            itemView.editButton.setOnClickListener {
                itemView.context.apply {
                    // The prompt is prefilled with the current name, and successUi runs the rename
                    // on the UI thread only when the prompt's promise succeeds.
                    prompt("Enter the name for this MVP Smart Link", "EZ Key Device Setup", "Name", translator?.name).successUi { name ->
                        val progress = indeterminateProgressDialog("Setting device name...", "EZ Key Device Setup")
                        progress.show()
                        translator!!.setName(name).successUi {
                            progress.dismiss()
                            updateView()
                        }.failUi { error ->
                            progress.dismiss()
                            Log.e("TranslatorsAdapter", "Unable to set device name", error)
                            errorAlert(R.string.unable_to_set_name, R.string.device_setup)
                        }
                    }
                }
            }
            itemView.wifiButton.setOnClickListener {
                itemView.context.apply {
                    LocalDeviceManager.configureWiFi(this, translator!!, true).successUi {
                        updateView()
                    }.failUi { error ->
                        Log.e("TranslatorsAdapter", "Unable to configure WiFi", error)
                        errorAlert(R.string.unable_to_configure_wifi, R.string.device_setup)
                    }
                }
            }
        }

        /**
         * Does nothing while no device is bound. A device with a null name and a null ssid shows
         * the two placeholder texts, and the Wi-Fi icon depends only on hasInternetAccess.
         */
        internal fun updateView() {
            translator?.apply {
                itemView.nameLabel.text = name ?: "New MVP Smart Link"
                itemView.ssidLabel.text = ssid ?: "Internet not configured"
                itemView.wifiButton.setImageResource(if (hasInternetAccess) R.drawable.ic_signal_wifi_3_bar else R.drawable.ic_signal_wifi_off)
            }
        }
    }

    var translators: List<LocalDevice> = listOf()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // bindToLifecycle ties the subscription to the RecyclerView, so emissions stop once it is
        // detached. Each emitted list replaces the current one, and the whole list is rebound.
        items.bindToLifecycle(recyclerView).observeOnMain().subscribe {
            translators = it
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return translators.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.translator_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.translator = translators[position]
    }
}
