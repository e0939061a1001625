/*
 * Lets the user pick a Wi-Fi network and enter its password. The SSID either comes from a tapped
 * row in a supplied list or is typed by hand, and a two-tab layout switches between the two. The
 * tab listener, the list's click callback and one text watcher on both fields all call
 * updateValidation, which reports to the registered watcher. Validity depends only on the password
 * reaching WIFI_PASSWORD_MIN_LENGTH characters; the SSID is not checked. getNetworkInfo pairs the
 * password with whichever SSID source the current tab selects.
 */
package com.telrero.keybreeze.ui

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.telrero.keybreeze.R
import com.telrero.keybreeze.adapter.NetworkListAdapter
import com.telrero.keybreeze.extensions.visible

class NetworkSelectView @JvmOverloads constructor(
        context: Context,
        ssidList: List<String>? = null,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Minimum password length accepted: "1234567" (7 characters) reports invalid, while "12345678"
     * reports valid.
     */
    val WIFI_PASSWORD_MIN_LENGTH = 8
    /**
     * Written only by the list's click callback, so it stays empty until a row is tapped.
     */
    var selectedSSID = ""

    /**
     * Written only by showTab. When a list is supplied and no tab has been selected yet, it stays
     * false, so getSsid returns selectedSSID.
     */
    var customSSIDScreen = false

    interface NetworkSelectValidWatcher {
        fun validStateChanged(entriesValid: Boolean)
    }

    /**
     * Nothing is reported until a watcher is set, including for edits made before that.
     */
    var watcher: NetworkSelectValidWatcher? = null

    init {
        LinearLayout.inflate(context, R.layout.network_select_view, this)

        val tabLayout = findViewById<TabLayout>(R.id.networkInputTypeTab)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
                updateValidation()
            }
        })

        if (ssidList.isNullOrEmpty()) {
            // No known networks: hide the tabs and only offer manual SSID entry
            tabLayout.visibility = View.GONE
            // Position 1 is the manual entry screen, so this call also sets customSSIDScreen to
            // true.
            showTab(1)
        } else {
            val layoutManager = LinearLayoutManager(context)
            val ssidRecycler = findViewById<RecyclerView>(R.id.ssidRecycler)
            ssidRecycler.layoutManager = layoutManager
            ssidRecycler.adapter = NetworkListAdapter(ssidList) { ssid: String? ->
                Log.d("NetworkSelectView", ssid)
                // A null SSID from the adapter is stored as an empty string.
                selectedSSID = ssid ?: ""
                updateValidation()
            }
        }

        // One watcher instance is shared by both fields, so an edit to either one re-runs
        // validation.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateValidation()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }

        findViewById<TextInputEditText>(R.id.ssidText).addTextChangedListener(textWatcher)
        findViewById<TextInputEditText>(R.id.passwordText).addTextChangedListener(textWatcher)
    }

    private fun getSsid() =
            if (customSSIDScreen)
                findViewById<TextInputEditText>(R.id.ssidText)!!.text!!.toString()
            else selectedSSID

    fun getNetworkInfo(): Pair<String, String> = Pair(
            getSsid(),
            findViewById<TextInputEditText>(R.id.passwordText)!!.text!!.toString()
    )

    fun setNetworkSelectValidWatcher(networkSelectValidWatcher: NetworkSelectValidWatcher) {
        this.watcher = networkSelectValidWatcher
    }

    private fun updateValidation() {
        watcher?.validStateChanged(getEntriesValid())
    }

    private fun getEntriesValid(): Boolean {
        val passwordText = findViewById<TextInputEditText>(R.id.passwordText)
        return passwordText.text.toString().length >= WIFI_PASSWORD_MIN_LENGTH
    }

    /**
     * Position 0 shows the SSID list and position 1 shows the typed SSID field. Any other value
     * hides both and makes getSsid use the list's selection.
     */
    fun showTab(position: Int) {
        findViewById<TextInputLayout>(R.id.ssidTextLayout).visible = position == 1
        customSSIDScreen = position == 1
        findViewById<RecyclerView>(R.id.ssidRecycler).visible = position == 0
    }
}
