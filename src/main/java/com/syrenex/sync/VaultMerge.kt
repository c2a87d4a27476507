/*
 * How two copies of the vault become one: each item by its id, the most recently modified copy
 * winning, and deletions carried over, so that an item deleted after its last change stays
 * deleted on both sides. The rules give the same result whichever side merges, so the computer
 * and the phone end up holding the same items.
 */
package com.syrenex.sync

import com.syrenex.Deletion
import com.syrenex.LoginItem
import com.syrenex.NoteItem
import com.syrenex.VaultData
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** The merge rules of sync. */
internal object VaultMerge {

    /** [mine] and [theirs] as one vault. */
    fun merge(mine: VaultData, theirs: VaultData): VaultData {
        val deleted = LinkedHashMap<String, Deletion>()
        (mine.deleted + theirs.deleted).forEach { d ->
            if ((deleted[d.id]?.deletedAt ?: Long.MIN_VALUE) < d.deletedAt) deleted[d.id] = d
        }
        val gone = deleted.mapValues { it.value.deletedAt }
        return VaultData(
            logins = items(mine.logins + theirs.logins, gone, login),
            cards = items(mine.cards + theirs.cards, gone, json),
            ids = items(mine.ids + theirs.ids, gone, json),
            notes = items(mine.notes + theirs.notes, gone, note),
            categories = items(mine.categories + theirs.categories, gone, json),
            deleted = deleted.values.toList(),
        )
    }

    /** How many items were added, changed or removed between [before] and [after]. */
    fun changes(before: VaultData, after: VaultData): Int =
        changes(before.logins, after.logins, login) + changes(before.cards, after.cards, json) +
            changes(before.ids, after.ids, json) + changes(before.notes, after.notes, note) +
            changes(before.categories, after.categories, json)

    /** How an item kind is told apart, dated, and ordered when two copies are equally new. */
    private class Kind<T>(val id: (T) -> String, val modifiedAt: (T) -> Long, val text: (T) -> String)

    private val text = Json { encodeDefaults = true }
    private val login = Kind<LoginItem>({ it.id }, { it.modifiedAt }, { text.encodeToString(LoginItem.serializer(), it) })
    private val note = Kind<NoteItem>({ it.id }, { it.modifiedAt }, { text.encodeToString(NoteItem.serializer(), it) })

    // Cards, IDs and categories stay whole objects; one without an id is told apart by its text.
    private val json = Kind<JsonObject>(
        { (it["id"] as? JsonPrimitive)?.content ?: it.toString() },
        { (it["modifiedAt"] as? JsonPrimitive)?.longOrNull ?: 0L },
        { it.toString() },
    )

    private fun <T> items(all: List<T>, gone: Map<String, Long>, kind: Kind<T>): List<T> {
        val kept = LinkedHashMap<String, T>()
        all.forEach { item ->
            val old = kept[kind.id(item)]
            if (old == null || newer(item, old, kind)) kept[kind.id(item)] = item
        }
        // A deletion at or after the item's last change removes it; an item changed later stays.
        return kept.values.filter { item -> gone[kind.id(item)]?.let { it < kind.modifiedAt(item) } ?: true }
    }

    // A tie in time is settled by the text, so both sides pick the same copy.
    private fun <T> newer(a: T, b: T, kind: Kind<T>): Boolean {
        val byTime = kind.modifiedAt(a).compareTo(kind.modifiedAt(b))
        return byTime > 0 || (byTime == 0 && kind.text(a) > kind.text(b))
    }

    private fun <T> changes(before: List<T>, after: List<T>, kind: Kind<T>): Int {
        val old = before.associateBy(kind.id)
        val new = after.associateBy(kind.id)
        return (old.keys + new.keys).count { old[it] != new[it] }
    }
}
