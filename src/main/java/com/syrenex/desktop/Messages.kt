/*
 * Holds at most one transient message as a StateFlow. show replaces the current message, and
 * whoever times it calls dismiss with that same message once its millis have passed.
 */
package com.syrenex.desktop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Transient messages, one at a time: a new one replaces the current.
 *  Each carries how long it stays up, short or, when asked, longer. */
internal class Messages {
    class Message(val text: String, val millis: Long)

    private val _current = MutableStateFlow<Message?>(null)
    val current: StateFlow<Message?> = _current.asStateFlow()

    /** Shows [text] for 3.5 s when [long], otherwise for 2 s. */
    fun show(text: String, long: Boolean) {
        /**
         * Each call builds a new Message, so showing the same text twice still counts as a new
         * value and the StateFlow emits again.
         */
        _current.value = Message(text, if (long) 3500L else 2000L)
    }

    /** Dismisses [message] only if it's still the current one, so that a
     *  new message isn't erased by the timer of an older one. */
    fun dismiss(message: Message) {
        // Message is a plain class, so this compares by identity: a newer message with equal text
        // is never cleared by an older message's timer.
        _current.compareAndSet(message, null)
    }
}
