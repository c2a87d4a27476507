/*
 * Stands in for Reminders on desktop. Sync, update, remove and settings calls do nothing, and
 * every permission or capability query answers false.
 */
package com.syrenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.syrenex.NoteItem
import com.syrenex.Reminders

/** Reminders are not implemented on the desktop side. */
internal object NoReminders : Reminders {
    override val supported = false
    override fun sync(notes: List<NoteItem>) {}
    override fun update(note: NoteItem, now: Long) {}
    override fun remove(id: String) {}
    override fun clearAll() {}
    override fun notificationsAllowed() = false
    override fun canScheduleExact() = false
    override fun ensureChannel() {}

    @Composable
    override fun rememberNotificationPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit =
        remember { { onResult(false) } }

    override fun needsNotificationPermission() = false
    override fun canAskForNotifications() = false
    override fun openNotificationSettings() {}
    override fun openExactAlarmSettings() {}
}
