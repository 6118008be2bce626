package app.chat.rooms

import com.brivivex.katalkcapturer.model.NotificationMessage

/** Receives the messages of an observed query each time they change. */
fun interface MessageChangeListener {
    fun onChanged(messages: List<NotificationMessage>)
}
