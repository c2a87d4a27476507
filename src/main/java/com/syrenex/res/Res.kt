/*
 * The app's string resources, read at run time by components-resources from the .cvr files under
 * composeResources/com.syrenex.res (English in values/, Norwegian in values-no/). Without the
 * Compose Gradle plugin nothing generates this class, so the accessors are written here and each
 * string's offset and size are found by reading the files once.
 */
@file:OptIn(InternalResourceApi::class)

package com.syrenex.res

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource
import java.util.concurrent.ConcurrentHashMap

/** The app's resources; strings are reached as `Res.string.<key>`. */
object Res {
    /** Holds the string accessors (extension properties below). */
    object string {
        /**
         * The prefix serves two readers: lines() opens the file through the class loader, and
         * ResourceItem hands the same path to the library. Both must therefore name the same
         * classpath file, or offsets found here would be read from a different file.
         */
        private const val DIR = "composeResources/com.syrenex.res"

        /** Each language's file, and the (offset, size) of every key's line in it. */
        private val files: List<Pair<ResourceFile, Map<String, Pair<Long, Long>>>> by lazy {
            // Built on the first call to of() and kept afterwards, so each file is scanned at most
            // once. The file with a null language is listed first and gets no qualifier. A file
            // missing from the classpath gives an empty map, so its language simply adds no items.
            listOf(ResourceFile("$DIR/values/strings.cvr", null), ResourceFile("$DIR/values-no/strings.cvr", "no"))
                .map { it to lines(it.path) }
        }

        /**
         * Repeated reads of an accessor return the same StringResource. Under a race, getOrPut on
         * a ConcurrentMap may run the block more than once, but only one result is stored.
         */
        private val cache = ConcurrentHashMap<String, StringResource>()

        /** The resource for [key], with an item for each language that has it. */
        internal fun of(key: String): StringResource = cache.getOrPut(key) {
            // mapNotNull drops a file that lacks the key. A key present only in values/ yields one
            // unqualified item; a key found in neither file yields a resource with an empty item
            // set.
            val items = files.mapNotNull { (file, lines) ->
                lines[key]?.let { (offset, size) ->
                    ResourceItem(setOfNotNull(file.language?.let(::LanguageQualifier)), file.path, offset, size)
                }
            }.toSet()
            // The id is the key prefixed with "string:"; the key itself goes in unchanged as the
            // resource's key.
            StringResource("string:$key", key, items)
        }

        /** Offsets are in bytes, as the library reads them; a line's size leaves out its newline. */
        private fun lines(path: String): Map<String, Pair<Long, Long>> {
            // The whole file is read into memory, and use closes the stream. A missing resource
            // gives null here, so the method returns an empty map without scanning.
            val bytes = Res::class.java.classLoader.getResourceAsStream(path)?.use { it.readBytes() } ?: return emptyMap()
            // Maps each key to the byte offset of the start of its line and the byte length of
            // that line.
            val found = HashMap<String, Pair<Long, Long>>()
            var start = 0
            // A last line without a trailing newline is still recorded, because the inner loop
            // also stops at the end of the array.
            while (start < bytes.size) {
                var end = start
                // Searching raw bytes for the newline is sound for UTF-8, because byte 0x0A never
                // occurs inside a multibyte character. The offsets therefore stay byte offsets, as
                // the library reads them, rather than character counts.
                while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
                val parts = String(bytes, start, end - start, Charsets.UTF_8).split('|')
                // Only lines of exactly three pipe-separated fields whose first field is "string"
                // are kept, keyed by the middle field; any other line is skipped. If a key appears
                // twice, the later line wins. For example, a 20-byte line at the start of the file
                // is stored as (0, 20).
                if (parts.size == 3 && parts[0] == "string") found[parts[1]] = start.toLong() to (end - start).toLong()
                // Steps past the newline. With a 20-byte first line, the next line starts at byte
                // 21.
                start = end + 1
            }
            // An empty or unreadable file returns an empty map, so the file contributes no items.
            return found
        }

        /**
         * A null language marks the default file, which is matched without a language qualifier.
         */
        private class ResourceFile(val path: String, val language: String?)
    }
}

/**
 * Each accessor calls of() on every read, so the first read of any accessor triggers the lazy scan
 * of both files. The name passed must match a line's middle field exactly; a misspelt name yields
 * a resource with no items rather than an error.
 */
val Res.string.app_name: StringResource get() = Res.string.of("app_name")
val Res.string.auto_lock: StringResource get() = Res.string.of("auto_lock")
val Res.string.auto_lock_fifteen_minutes: StringResource get() = Res.string.of("auto_lock_fifteen_minutes")
val Res.string.auto_lock_five_minutes: StringResource get() = Res.string.of("auto_lock_five_minutes")
val Res.string.auto_lock_immediately: StringResource get() = Res.string.of("auto_lock_immediately")
val Res.string.auto_lock_never: StringResource get() = Res.string.of("auto_lock_never")
val Res.string.auto_lock_one_hour: StringResource get() = Res.string.of("auto_lock_one_hour")
val Res.string.auto_lock_one_minute: StringResource get() = Res.string.of("auto_lock_one_minute")
val Res.string.back: StringResource get() = Res.string.of("back")
val Res.string.biometric_cancel: StringResource get() = Res.string.of("biometric_cancel")
val Res.string.biometric_failed: StringResource get() = Res.string.of("biometric_failed")
val Res.string.biometric_reason: StringResource get() = Res.string.of("biometric_reason")
val Res.string.biometric_unlock: StringResource get() = Res.string.of("biometric_unlock")
val Res.string.cancel: StringResource get() = Res.string.of("cancel")
val Res.string.changed_at: StringResource get() = Res.string.of("changed_at")
val Res.string.confirm: StringResource get() = Res.string.of("confirm")
val Res.string.copied_password: StringResource get() = Res.string.of("copied_password")
val Res.string.copied_username: StringResource get() = Res.string.of("copied_username")
val Res.string.copy_password: StringResource get() = Res.string.of("copy_password")
val Res.string.copy_username: StringResource get() = Res.string.of("copy_username")
val Res.string.create_vault: StringResource get() = Res.string.of("create_vault")
val Res.string.delete: StringResource get() = Res.string.of("delete")
val Res.string.delete_confirm: StringResource get() = Res.string.of("delete_confirm")
val Res.string.edit_login: StringResource get() = Res.string.of("edit_login")
val Res.string.edit_note: StringResource get() = Res.string.of("edit_note")
val Res.string.export_done: StringResource get() = Res.string.of("export_done")
val Res.string.export_vault: StringResource get() = Res.string.of("export_vault")
val Res.string.file_unreadable: StringResource get() = Res.string.of("file_unreadable")
val Res.string.first_run_intro: StringResource get() = Res.string.of("first_run_intro")
val Res.string.forget: StringResource get() = Res.string.of("forget")
val Res.string.generate: StringResource get() = Res.string.of("generate")
val Res.string.generator: StringResource get() = Res.string.of("generator")
val Res.string.generator_avoid_similar: StringResource get() = Res.string.of("generator_avoid_similar")
val Res.string.generator_digits: StringResource get() = Res.string.of("generator_digits")
val Res.string.generator_length: StringResource get() = Res.string.of("generator_length")
val Res.string.generator_lower: StringResource get() = Res.string.of("generator_lower")
val Res.string.generator_symbols: StringResource get() = Res.string.of("generator_symbols")
val Res.string.generator_upper: StringResource get() = Res.string.of("generator_upper")
val Res.string.hide: StringResource get() = Res.string.of("hide")
val Res.string.import_done: StringResource get() = Res.string.of("import_done")
val Res.string.import_password: StringResource get() = Res.string.of("import_password")
val Res.string.import_vault: StringResource get() = Res.string.of("import_vault")
val Res.string.import_wrong_password: StringResource get() = Res.string.of("import_wrong_password")
val Res.string.language: StringResource get() = Res.string.of("language")
val Res.string.language_system: StringResource get() = Res.string.of("language_system")
val Res.string.lock: StringResource get() = Res.string.of("lock")
val Res.string.login_name: StringResource get() = Res.string.of("login_name")
val Res.string.login_notes: StringResource get() = Res.string.of("login_notes")
val Res.string.login_password: StringResource get() = Res.string.of("login_password")
val Res.string.login_url: StringResource get() = Res.string.of("login_url")
val Res.string.login_username: StringResource get() = Res.string.of("login_username")
val Res.string.logins: StringResource get() = Res.string.of("logins")
val Res.string.master_password: StringResource get() = Res.string.of("master_password")
val Res.string.master_password_again: StringResource get() = Res.string.of("master_password_again")
val Res.string.name_empty: StringResource get() = Res.string.of("name_empty")
val Res.string.new_login: StringResource get() = Res.string.of("new_login")
val Res.string.new_note: StringResource get() = Res.string.of("new_note")
val Res.string.no_pairings: StringResource get() = Res.string.of("no_pairings")
val Res.string.note_text: StringResource get() = Res.string.of("note_text")
val Res.string.note_title: StringResource get() = Res.string.of("note_title")
val Res.string.notes: StringResource get() = Res.string.of("notes")
val Res.string.pair: StringResource get() = Res.string.of("pair")
val Res.string.pair_code: StringResource get() = Res.string.of("pair_code")
val Res.string.paired_phones: StringResource get() = Res.string.of("paired_phones")
val Res.string.password_empty: StringResource get() = Res.string.of("password_empty")
val Res.string.password_mismatch: StringResource get() = Res.string.of("password_mismatch")
val Res.string.password_wrong: StringResource get() = Res.string.of("password_wrong")
val Res.string.pin_choose: StringResource get() = Res.string.of("pin_choose")
val Res.string.pin_invalid: StringResource get() = Res.string.of("pin_invalid")
val Res.string.pin_label: StringResource get() = Res.string.of("pin_label")
val Res.string.pin_unlock: StringResource get() = Res.string.of("pin_unlock")
val Res.string.pin_wrong: StringResource get() = Res.string.of("pin_wrong")
val Res.string.quick_unlock: StringResource get() = Res.string.of("quick_unlock")
val Res.string.reset_confirm: StringResource get() = Res.string.of("reset_confirm")
val Res.string.reset_done: StringResource get() = Res.string.of("reset_done")
val Res.string.reset_settings: StringResource get() = Res.string.of("reset_settings")
val Res.string.save: StringResource get() = Res.string.of("save")
val Res.string.settings: StringResource get() = Res.string.of("settings")
val Res.string.show: StringResource get() = Res.string.of("show")
val Res.string.sync: StringResource get() = Res.string.of("sync")
val Res.string.sync_auto: StringResource get() = Res.string.of("sync_auto")
val Res.string.sync_blocker_bluetooth_off: StringResource get() = Res.string.of("sync_blocker_bluetooth_off")
val Res.string.sync_blocker_no_bluetooth: StringResource get() = Res.string.of("sync_blocker_no_bluetooth")
val Res.string.sync_blocker_permission: StringResource get() = Res.string.of("sync_blocker_permission")
val Res.string.sync_check_again: StringResource get() = Res.string.of("sync_check_again")
val Res.string.sync_failed: StringResource get() = Res.string.of("sync_failed")
val Res.string.sync_fix: StringResource get() = Res.string.of("sync_fix")
val Res.string.sync_now: StringResource get() = Res.string.of("sync_now")
val Res.string.sync_synced: StringResource get() = Res.string.of("sync_synced")
val Res.string.sync_title: StringResource get() = Res.string.of("sync_title")
val Res.string.theme: StringResource get() = Res.string.of("theme")
val Res.string.theme_dark: StringResource get() = Res.string.of("theme_dark")
val Res.string.theme_light: StringResource get() = Res.string.of("theme_light")
val Res.string.theme_system: StringResource get() = Res.string.of("theme_system")
val Res.string.tray_open: StringResource get() = Res.string.of("tray_open")
val Res.string.tray_quit: StringResource get() = Res.string.of("tray_quit")
val Res.string.unlock: StringResource get() = Res.string.of("unlock")
val Res.string.unlock_biometric: StringResource get() = Res.string.of("unlock_biometric")
val Res.string.unlock_title: StringResource get() = Res.string.of("unlock_title")
val Res.string.vault_empty: StringResource get() = Res.string.of("vault_empty")
val Res.string.vault_file: StringResource get() = Res.string.of("vault_file")
val Res.string.vault_title: StringResource get() = Res.string.of("vault_title")
val Res.string.version: StringResource get() = Res.string.of("version")
val Res.string.welcome_back: StringResource get() = Res.string.of("welcome_back")
/**
 * The accessors are top-level extensions on the nested object, so code outside this package must
 * import each one by name as well as Res. A new string needs both an accessor here and a matching
 * line in the .cvr files.
 */
val Res.string.your_name: StringResource get() = Res.string.of("your_name")
