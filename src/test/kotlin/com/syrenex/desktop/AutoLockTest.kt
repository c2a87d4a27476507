/*
 * AutoLock as Main joins it, with the real vault and settings: the window going away locks after
 * the chosen timeout, at once for IMMEDIATELY, and never for NEVER. Time is virtual.
 */
package com.syrenex.desktop

import com.syrenex.AutoLockTimeout
import com.syrenex.JsonFileVaultRepository
import java.io.File
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalCoroutinesApi::class)
class AutoLockTest {
    @TempDir
    lateinit var dir: File

    private val repository by lazy { JsonFileVaultRepository(File(dir, "vault.enc")).apply { create("master") } }

    /** An open vault and an AutoLock on [timeout], as Main makes them. */
    private suspend fun TestScope.autoLock(timeout: AutoLockTimeout): AutoLock {
        val settings = FileSettings(File(dir, "settings.properties"))
        settings.setAutoLockTimeout(timeout)
        if (!repository.unlocked.value) repository.unlock("master")
        // The clock follows virtual time, so coming back measures it too.
        val lock = AutoLock(repository, AppLifecycle(), settings, backgroundScope, { currentTime to currentTime * 1_000_000 })
        runCurrent()
        return lock
    }

    @Test
    fun `locks once the timeout has passed away`() = runTest {
        val lock = autoLock(AutoLockTimeout.ONE_MINUTE)
        lock.set(AutoLock.Away.Minimized, true)
        advanceTimeBy(59_000)
        assertTrue(repository.unlocked.value)
        // Back in time: still open.
        lock.set(AutoLock.Away.Minimized, false)
        assertTrue(repository.unlocked.value)
        // Closed to the tray, which locks and takes the focus, then opened from it and unlocked:
        // the timer that the focus started is gone.
        lock.closing(true)
        lock.set(AutoLock.Away.OtherApp, true)
        lock.reopened()
        repository.unlock("master")
        advanceTimeBy(60_001)
        assertTrue(repository.unlocked.value)

        lock.set(AutoLock.Away.OtherApp, true)
        advanceTimeBy(60_001)
        assertFalse(repository.unlocked.value)
    }

    @Test
    fun `locks at once for IMMEDIATELY`() = runTest {
        autoLock(AutoLockTimeout.IMMEDIATELY).set(AutoLock.Away.ScreenAsleep, true)
        assertFalse(repository.unlocked.value)
    }

    @Test
    fun `never locks for NEVER`() = runTest {
        val lock = autoLock(AutoLockTimeout.NEVER)
        lock.set(AutoLock.Away.SystemAsleep, true)
        advanceTimeBy(30L * 24 * 3600 * 1000)
        lock.set(AutoLock.Away.SystemAsleep, false)
        assertTrue(repository.unlocked.value)
    }
}
