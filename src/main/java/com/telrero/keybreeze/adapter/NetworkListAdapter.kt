/*
 * Shows network names in a RecyclerView and reports the one the user taps. Each new row gets a
 * click listener that marks it selected, unmarks the row selected before it, and passes the name
 * currently bound to that row to the constructor's callback.
 */
package com.telrero.keybreeze.adapter

import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telrero.keybreeze.R

class NetworkListAdapter(
    private val networks: List<String>?,
    private val callback: (ssid: String?) -> Unit
) : RecyclerView.Adapter<NetworkListAdapter.NetworkHolder>() {

    /**
     * Holds the selected row's view rather than its position, so at most one row is flagged
     * selected at a time.
     */
    private var selectedView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_networks, parent, false)
        var holder = NetworkHolder(v)
        v.setOnClickListener { rowView ->
            selectedView?.isSelected = false
            rowView.isSelected = true
            selectedView = rowView
            // Reads the holder's network when the click happens, so the callback gets the name
            // last bound to this row, or an empty string if none was bound yet.
            ssidSelected(holder.network)
        }
        return holder
    }

    /**
     * A null list shows no rows, and onBindViewHolder then does nothing.
     */
    override fun getItemCount() = networks?.size ?: 0

    override fun onBindViewHolder(holder: NetworkHolder, position: Int) {
        networks?.let {
            holder.setData(it[position])
        }
    }

    class NetworkHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        var network: String? = ""
        private val textView: TextView = v.findViewById(R.id.ssidRowText)

        init {
            v.setOnClickListener(this)
        }

        fun setData(network: String) {
            this.network = network
            textView.text = network
        }

        override fun onClick(v: View) {
            Log.d("RecyclerView", "CLICK" + network)
            itemClicked(network)
        }

        fun itemClicked(ssid: String?) {}
    }

    /**
     * Logs the choice and forwards it unchanged, null included, to the callback.
     */
    fun ssidSelected(ssid: String?) {
        Log.d("RecyclerView", "ssid: " + ssid)
        callback(ssid)
    }

}
