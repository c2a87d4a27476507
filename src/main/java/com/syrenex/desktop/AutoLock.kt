/*
 * Turns away signals such as minimizing, sleep or switching apps into a single auto-lock decision.
 * set tracks the active reasons and acts only when the set changes between empty and non-empty. On
 * the first reason it records both clocks and either starts a timer or locks at once. When the
 * last reason clears, it cancels the timer and measures the real time away, so a timer that missed
 * its moment during sleep still leads to a lock. The lifecycle state follows along, with CREATED
 * while minimized or closed, STARTED for other absences and RESUMED when back.
 */
package com.syrenex.desktop

import androidx.lifecycle.Lifecycle
import com.syrenex.AppSettings
import com.syrenex.AutoLockTimeout
import com.syrenex.VaultRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Locks the vault when the window becomes unreachable.
 *
 * Every away signal funnels here, so a single timer decides when the lock happens.
 */
class AutoLock(
    private val repository: VaultRepository,
    private val lifecycle: AppLifecycle,
    settings: AppSettings,
    private val scope: CoroutineScope,
    /** Wall clock and monotonic clock, mockable.
     *
     * [System.nanoTime] and [System.currentTimeMillis] can disagree across a sleep,
     * so both are taken and the bigger elapsed time is believed.
     */
    private val now: () -> Pair<Long, Long> = {
        System.currentTimeMillis() to System.nanoTime()
    },
) {
    /** Written by the settings collector, read whenever a signal arrives. */
    @Volatile
    private var timeoutMillis: Long? = null

    /** Every reason the window is currently away. */
    private val reasons = mutableSetOf<Away>()

    // Wall and monotonic readings taken when the first away reason appeared; null while present.
    private var awaySince: Pair<Long, Long>? = null
    private var timer: Job? = null

    init {
        // Until the first setting arrives, timeoutMillis stays null, and both leave and comeBack
        // then lock.
        scope.launch { settings.autoLockTimeout().collect { timeoutMillis = it.millis } }
    }

    /** Records that [reason] started or stopped applying. */
    fun set(reason: Away, active: Boolean) {
        val wasAway = reasons.isNotEmpty()
        if (active) reasons.add(reason) else reasons.remove(reason)
        val nowAway = reasons.isNotEmpty()

        when {
            // Only the empty-to-non-empty change starts the away clock, so extra reasons never
            // reset it.
            !wasAway && nowAway -> {
                lifecycle.moveTo(awayState())
                leave()
            }
            wasAway && !nowAway -> {
                // The lock decision happens before RESUMED, so the window comes back already
                // locked when time ran out.
                comeBack()
                lifecycle.moveTo(Lifecycle.State.RESUMED)
            }
            // Still away, maybe for a different reason: refresh the lifecycle state.
            nowAway -> lifecycle.moveTo(awayState())
        }
    }

    /**
     * The window is closing. Locks, unless it stays in the menu bar ([toMenuBar])
     * with the timeout set to Never.
     */
    fun closing(toMenuBar: Boolean = false) {
        timer?.cancel()
        lifecycle.moveTo(Lifecycle.State.CREATED)
        // The only path that skips locking is a close to the menu bar with the timeout set to
        // Never.
        if (toMenuBar && timeoutMillis == AutoLockTimeout.NEVER.millis) return
        repository.lock()
    }

    /** The window is back: forget every away reason without locking. */
    fun reopened() {
        // The away clock and its timer are cleared without any elapsed check.
        timer?.cancel()
        timer = null
        reasons.clear()
        awaySince = null
        lifecycle.moveTo(Lifecycle.State.RESUMED)
    }

    /**
     * Minimized means nothing is drawn ([Lifecycle.State.CREATED]); any other
     * absence only stops input ([Lifecycle.State.STARTED]).
     */
    private fun awayState(): Lifecycle.State =
        if (Away.Minimized in reasons) Lifecycle.State.CREATED else Lifecycle.State.STARTED

    private fun leave() {
        awaySince = now()
        val ms = timeoutMillis
        // A null, zero or negative timeout skips this block and locks at once.
        if (ms != null && ms > 0) {
            timer?.cancel()
            // NEVER: no timer, so no lock.
            if (ms == AutoLockTimeout.NEVER.millis) return
            timer = scope.launch {
                delay(ms)
                repository.lock()
            }
            return
        }
        repository.lock()
    }

    private fun comeBack() {
        timer?.cancel()
        timer = null
        val since = awaySince ?: return
        awaySince = null
        val (wallNow, monoNow) = now()
        // The timer may not have fired while the machine slept, so measure the time away directly.
        val elapsed = maxOf(wallNow - since.first, (monoNow - since.second) / 1_000_000)
        val ms = timeoutMillis
        if (ms == null || elapsed >= ms) repository.lock()
    }

    /** Why the window is unreachable. */
    enum class Away {
        OtherApp,

        Minimized,

        ScreenAsleep,

        SystemAsleep,

        OtherUser,
    }
}
