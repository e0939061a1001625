/*
 * Runs a chat screen for the connected dongle's current session, with messages stored in Firebase
 * Realtime Database. While the activity is resumed it listens to KeyBreezeSocket connection and
 * dongle events. When a session first appears, onSessionStarted opens the session's Firebase path,
 * attaches chatListener and binds a FirebaseRecyclerAdapter to the "messages" child. chatListener
 * reacts to the session status: "active" scrolls the list, and a finished status hands off to
 * setViewState, which swaps the chat view for a status view. Losing the socket connection closes
 * the activity, and onPause removes the socket and Firebase listeners.
 */
package com.telrero.keybreeze.ui

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import com.firebase.ui.database.FirebaseRecyclerAdapter
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.telrero.keybreeze.R
import com.telrero.keybreeze.SavedState
import com.telrero.keybreeze.extensions.isOneOf
import com.telrero.keybreeze.extensions.visible
import com.telrero.keybreeze.model.Message
import com.telrero.keybreeze.model.Session
import com.telrero.keybreeze.socket.Dongle
import com.telrero.keybreeze.socket.KeyBreezeSocket
import java.util.Date
import kotlinx.android.synthetic.main.activity_chat.*
import org.jetbrains.anko.textResource

class ChatActivity : AppCompatActivity() {

    /**
     * CONNECTING and CONNECTED keep the chat view visible, while CANCELLED, SUCCESS and FAILURE
     * show the status view instead.
     */
    enum class State { CONNECTING, CONNECTED, SUCCESS, FAILURE, CANCELLED }

    /**
     * Starts as CONNECTING, and only setViewState changes it.
     */
    private var viewState : State = State.CONNECTING

    /**
     * Stays null until onSessionStarted runs, and onResume uses that null to decide whether a
     * session still has to be opened.
     */
    private var chatRef : DatabaseReference? = null
    /**
     * sendMessage does nothing while this is null, so text typed before a session starts stays in
     * the field.
     */
    private var chatMessageRef : DatabaseReference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        sendButton.setOnClickListener { sendMessage() }
        doneButton.setOnClickListener { finish() }

        // fire up the animation drawable
        (statusIndicator.background as AnimationDrawable).start()

        // the keyboard's "done" action sends the message
        chatItemText.setOnEditorActionListener { _, i, _ ->
            when(i) {
                // Returning true consumes the DONE action, and every other action returns false so
                // default handling still applies.
                EditorInfo.IME_ACTION_DONE -> {
                    sendMessage()
                    true
                }
                else -> false
            }
        }

    }

    override fun onResume() {
        super.onResume()
        KeyBreezeSocket.onConnectedChanged += ::onConnectedChanged
        KeyBreezeSocket.onDongleChanged += ::onDongleChanged

        // Reattaches the listener that onPause removed; chatRef stays null until a session has
        // started, and onSessionStarted attaches it itself.
        chatRef?.addValueEventListener(chatListener)
        // The flag is true only when the dongle has a session and no chat reference exists yet, so
        // later resumes do not rebuild the adapter, while the voltage view is refreshed on every
        // resume.
        onDongleChanged(KeyBreezeSocket.dongle, KeyBreezeSocket.dongle?.session != null && chatRef == null)
    }

    override fun onPause() {
        KeyBreezeSocket.onConnectedChanged -= ::onConnectedChanged
        KeyBreezeSocket.onDongleChanged -= ::onDongleChanged

        // This removes the same listener instance that was added, so no status updates arrive
        // while the activity is paused.
        chatRef?.removeEventListener(chatListener)
        super.onPause()
    }

    private val chatListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            snapshot.getValue(Session::class.java)?.let { session ->
                val status = session.status
                if (status == "active" ) {
                    // The target position equals the message count, which is the end of the list.
                    messagesList.smoothScrollToPosition(session.messages.size)
                } else if (status != null && status.isOneOf(arrayOf("cancelled", "success", "failure"))) {
                    // A null status or any status outside these four is ignored.
                    onSessionCompleted(status)
                }
            }
        }

        override fun onCancelled(error: DatabaseError) { }
    }

    private fun onConnectedChanged(connected: Boolean) {
        // Socket callbacks are posted to the UI thread before any view work or finish is done.
        runOnUiThread {
            if (!connected) {
                finish()
            }
        }
    }

    private fun onDongleChanged(dongle: Dongle?, newSession: Boolean) {
        runOnUiThread {
            if (newSession) {
                onSessionStarted()
            }
            updateVoltageView(voltageHeader, voltageLabel, dongle)
        }
    }

    private fun onSessionStarted() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // The double-bang operators rely on the caller having seen a non-null session, which
        // onResume checks before passing true.
        chatRef = firebaseDatabase.getReference(KeyBreezeSocket.dongle!!.session!!.firebase_path)
        chatMessageRef = chatRef!!.child("messages")
        chatRef!!.addValueEventListener(chatListener)

        // build the chat adapter
        val firebaseAdapter = object: FirebaseRecyclerAdapter<Message, ChatHolder>(Message::class.java, R.layout.chat_item, ChatHolder::class.java, chatMessageRef) {

            override fun populateViewHolder(holder: ChatHolder, message: Message, position: Int) {
                // Type is checked first, so a "SYS" message from the current user still shows as
                // SYS. Otherwise a matching userId gives AGENT, and anything else gives REP.
                val user = if (message.type == "SYS") ChatHolder.User.SYS
                    else if (message.userId == SavedState.userId) ChatHolder.User.AGENT
                    else ChatHolder.User.REP
                holder.setMessage(message.message, user, message.level)
            }
        }
        messagesList.layoutManager = LinearLayoutManager(this).apply {
            // Filling from the bottom keeps the newest messages in view, like a chat.
            stackFromEnd = true
        }
        messagesList.adapter = firebaseAdapter

        setViewState(State.CONNECTED)
    }

    private fun onSessionCompleted(state: String) {
        // Any string other than "success" or "failure" maps to CANCELLED, although chatListener
        // only passes the three finished statuses.
        setViewState(when (state) {
            "success" -> State.SUCCESS
            "failure" -> State.FAILURE
            else -> State.CANCELLED
        })
    }

    private fun setViewState(newViewState: State) {
        viewState = newViewState

        // For each state, exactly one of statusView and chatView ends up visible.
        statusView.visible = viewState.isOneOf(arrayOf(State.CANCELLED, State.SUCCESS, State.FAILURE))
        chatView.visible = viewState.isOneOf(arrayOf(State.CONNECTING, State.CONNECTED))

        when(viewState) {
            State.CONNECTING, State.CONNECTED -> { }
            State.CANCELLED -> {
                statusIcon.alpha = 0.54f
                statusIcon.setColorFilter(resources.getColor(R.color.black))
                statusIcon.setImageResource(R.drawable.ic_minus_circle_96)
                statusTitleLabel.textResource = R.string.session_cancelled_title
            }
            State.SUCCESS -> {
                statusIcon.alpha = 1.0f
                statusIcon.setColorFilter(resources.getColor(R.color.success))
                statusIcon.setImageResource(R.drawable.ic_check_circle_96)
                statusTitleLabel.textResource = R.string.session_success_title
            }
            State.FAILURE -> {
                statusIcon.alpha = 1.0f
                statusIcon.setColorFilter(resources.getColor(R.color.error))
                statusIcon.setImageResource(R.drawable.ic_error_96)
                statusTitleLabel.textResource = R.string.session_failure_title
            }
        }
    }

    private fun sendMessage() {
        val s = chatItemText.text.toString()
        chatMessageRef?.let {
            val message = Message(SavedState.userId!!, s, Date().time)
            // push() creates a new child with a generated key under "messages", and the adapter
            // then shows the new message through its own listener.
            it.push().setValue(message)
            chatItemText.setText("")
        }
    }
}
