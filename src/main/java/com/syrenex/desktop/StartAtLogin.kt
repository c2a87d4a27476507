/*
 * Switches and queries starting at login. On macOS and Windows it runs a bundled helper process;
 * on Linux it hands the request to LinuxAutostart. set and status both go through run, which
 * builds the command and returns the trimmed output. moveToTheNewAgent reads both agents' statuses
 * before switching either one, so the decision rests on the state from before any change.
 */
package com.syrenex.desktop

import java.util.concurrent.TimeUnit
import kotlin.io.readBytes

object StartAtLogin {

    /**
     * Turns starting at login on or off through the bundled helper (on macOS
     * and Windows) or the Linux autostart. Returns the helper's trimmed output,
     * or null when it could not be run or the platform has no support.
     * [old] addresses the retired macOS agent instead of the current one.
     */
    fun set(on: Boolean, bundleId: String = "com.syrenex", old: Boolean = false): String? =
        run(if (on) "on" else "off", bundleId, old)

    /** Current login status as reported by the helper, or null. */
    fun status(bundleId: String = "com.syrenex", old: Boolean = false): String? =
        run("status", bundleId, old)

    /** What the move to the new agent is to do: turn the old agent off and/or
     *  turn the new agent on. */
    data class Move(val oldOff: Boolean, val newOn: Boolean)

    /**
     * The old agent is turned off when it is enabled or awaiting approval. The new agent is turned
     * on only if set is true, the old agent was not awaiting approval, and the helper does not
     * know the new agent. A null status matches none of these strings. Example: old "enabled",
     * current "not found", set true gives Move(true, true).
     */
    fun move(old: String?, current: String?, set: Boolean): Move =
        Move(
            oldOff = old == "enabled" || old == "requires approval",
            newOn = set && old != "requires approval" &&
                (current == "not found" || current == "not registered"),
        )

    /** Computes [move] from both agents' statuses and carries it out. */
    fun moveToTheNewAgent(set: Boolean, bundleId: String = "com.syrenex"): Move {
        val move = move(status(bundleId, old = true), status(bundleId, old = false), set)
        if (move.oldOff) set(false, bundleId, old = true)
        if (move.newOn) set(true, bundleId, old = false)
        return move
    }

    /** One helper run, returning its trimmed output or null on failure.
     *  [old] only applies on macOS. */
    private fun run(what: String, bundleId: String, old: Boolean): String? {
        if (isLinux()) {
            // Linux has no old agent.
            if (old) return null
            return LinuxAutostart.system().run(what, bundleId)
        }
        // The helper only handles macOS and Windows.
        if (!isMac() && !isWindows()) return null
        if (old && !isMac()) return null
        val helper = helperFile() ?: return null
        val plist = if (old) "$bundleId.agent.plist" else "$bundleId.login.plist"
        // Only macOS passes the plist name to the helper.
        val command = if (isMac()) listOf(helper.path, "login", what, plist)
            else listOf(helper.path, "login", what)
        return runCatching {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            // Because stderr is merged, the returned text also carries the helper's error
            // messages.
            val out = process.inputStream.readBytes().decodeToString().trim()
            // The output is already read; a helper still running after this is killed.
            if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
            out
        }.getOrNull()
    }
}
