/*
 * Styles and fills one chat row in a RecyclerView list, using the single chatItemText view in the
 * row. The sender kind picks the icon side, background, text color and alignment, and then the
 * message text is set.
 */
package com.telrero.keybreeze.ui

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.telrero.keybreeze.R

class ChatHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    enum class User {
        AGENT,
        REP,
        SYS
    }

    /**
     * Loaded once per holder and shared by AGENT rows (icon at the end) and REP rows (icon at the
     * start). It is nullable because the lookup may return null, and a null value just shows no
     * icon.
     */
    private val indeterminateDrawable: Drawable? = ContextCompat.getDrawable(itemView.context,
            R.drawable.circle_indeterminate)

    fun setMessage(message: String, userType: User, level: String?) {

        // Every branch sets all four styles, so a recycled holder keeps none of the styling from
        // the row it showed before.
        when (userType) {
            User.AGENT -> {
                itemView.findViewById<TextView>(R.id.chatItemText)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, indeterminateDrawable, null)
                itemView.findViewById<TextView>(R.id.chatItemText).setBackgroundResource(R.color.currentUserColor)
                itemView.findViewById<TextView>(R.id.chatItemText).setTextColor(ContextCompat.getColor(itemView.context,
                        R.color.white))
                itemView.findViewById<TextView>(R.id.chatItemText).textAlignment = View.TEXT_ALIGNMENT_TEXT_END
            }
            User.REP -> {
                itemView.findViewById<TextView>(R.id.chatItemText).
                        setCompoundDrawablesWithIntrinsicBounds(indeterminateDrawable, null, null, null)
                itemView.findViewById<TextView>(R.id.chatItemText).setBackgroundResource(R.color.white)
                itemView.findViewById<TextView>(R.id.chatItemText).setTextColor(ContextCompat.getColor(itemView.context,
                        R.color.black))
                itemView.findViewById<TextView>(R.id.chatItemText).textAlignment = View.TEXT_ALIGNMENT_TEXT_START
            }
            User.SYS -> {
                // Level only matters for SYS rows. Only the exact, case-sensitive "ERROR" picks
                // the error color, so "error", "WARN" or null all give indeterminate1.
                val txtColor = if (level != null && level == "ERROR")  R.color.error else R.color.indeterminate1
                itemView.findViewById<TextView>(R.id.chatItemText)
                        .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                itemView.findViewById<TextView>(R.id.chatItemText).setBackgroundResource(R.color.transparent)
                itemView.findViewById<TextView>(R.id.chatItemText).setTextColor(ContextCompat.getColor(itemView.context,
                        txtColor))
                itemView.findViewById<TextView>(R.id.chatItemText).textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }

        // Set after the styling for all sender types, so text is never left over from a reused
        // row.
        itemView.findViewById<TextView>(R.id.chatItemText).text = message
    }
}
