/*
 * The settings the screens read and change, and the values they hold.
 */
package com.syrenex

import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow

/** The app's settings, as the screens use them. */
interface AppSettings {
    fun themeMode(): Flow<ThemeMode>
    suspend fun setThemeMode(mode: ThemeMode)
    fun autoLockTimeout(): Flow<AutoLockTimeout>
    suspend fun setAutoLockTimeout(timeout: AutoLockTimeout)
    fun passwordOptions(): Flow<PasswordOptions>
    suspend fun setPasswordOptions(options: PasswordOptions)
    fun onboardingCompleted(): Flow<Boolean>
    suspend fun completeOnboarding(name: String, pinEnabled: Boolean, biometricEnabled: Boolean)
    fun userName(): Flow<String>
    fun pinEnabled(): Flow<Boolean>
    fun pinLength(): Flow<Int>
    suspend fun setPinEnabled(enabled: Boolean, length: Int)
    fun biometricEnabled(): Flow<Boolean>
    suspend fun setBiometricEnabled(enabled: Boolean)
    suspend fun resetAll()
}

/** How long the vault stays open while the window is away. */
enum class AutoLockTimeout(val millis: Long) {
    IMMEDIATELY(0L),
    ONE_MINUTE(60_000L),
    FIVE_MINUTES(300_000L),
    FIFTEEN_MINUTES(900_000L),
    ONE_HOUR(3_600_000L),
    /** Never elapses: AutoLock starts no timer for it. */
    NEVER(Long.MAX_VALUE),
}

/** What the password generator makes. */
data class PasswordOptions(
    val length: Int = 16,
    val upper: Boolean = true,
    val lower: Boolean = true,
    val digits: Boolean = true,
    val symbols: Boolean = true,
    val avoidSimilar: Boolean = false,
)
