/*
 * The open vault: its logins and notes listed by name with their modified time, copying a login's
 * username and password, and the editors that add, change and delete items. The item being edited
 * is saved state ("login:<id>", "note:<id>", an empty id for a new one), so a language change
 * brings the editor back.
 */
package com.syrenex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrenex.LocalPlatform
import com.syrenex.LocalVaultRepository
import com.syrenex.LoginItem
import com.syrenex.NoteItem
import com.syrenex.PasswordGenerator
import com.syrenex.PasswordOptions
import com.syrenex.res.Res
import com.syrenex.res.changed_at
import com.syrenex.res.copied_password
import com.syrenex.res.copied_username
import com.syrenex.res.copy_password
import com.syrenex.res.copy_username
import com.syrenex.res.delete
import com.syrenex.res.delete_confirm
import com.syrenex.res.edit_login
import com.syrenex.res.edit_note
import com.syrenex.res.generate
import com.syrenex.res.hide
import com.syrenex.res.lock
import com.syrenex.res.login_name
import com.syrenex.res.login_notes
import com.syrenex.res.login_password
import com.syrenex.res.login_url
import com.syrenex.res.login_username
import com.syrenex.res.logins
import com.syrenex.res.name_empty
import com.syrenex.res.new_login
import com.syrenex.res.new_note
import com.syrenex.res.note_text
import com.syrenex.res.note_title
import com.syrenex.res.notes
import com.syrenex.res.save
import com.syrenex.res.settings
import com.syrenex.res.show
import com.syrenex.res.sync
import com.syrenex.res.vault_empty
import com.syrenex.res.vault_title
import org.jetbrains.compose.resources.stringResource

/** The vault's list, or the editor of the item chosen in it. */
@Composable
internal fun VaultScreen(onSettings: () -> Unit, onSync: (() -> Unit)?) {
    // The vault is collected as state, so any change the repository publishes redraws the list and
    // the open editor.
    val repository = LocalVaultRepository.current
    val vault by repository.vault.collectAsState()
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    // Copied to a plain val because a delegated var cannot be smart-cast to non-null.
    val open = editing
    if (open != null) {
        val close = { editing = null }
        // Everything after the first colon; "login:" gives an empty id, which matches no item with
        // a non-empty id, so the editor gets null and adds. An item deleted while its editor is
        // open is also looked up as null.
        val id = open.substringAfter(':')
        // Any key not starting with "login:" opens the note editor.
        if (open.startsWith("login:")) {
            LoginEditor(vault.logins.firstOrNull { it.id == id }, close)
        } else {
            NoteEditor(vault.notes.firstOrNull { it.id == id }, close)
        }
        // Returns early so the list is not drawn under an editor.
        return
    }
    val changed = rememberDateTimeFormat()
    ScreenFrame(stringResource(Res.string.vault_title), scroll = false, actions = {
        if (onSync != null) TextButton(onSync) { Text(stringResource(Res.string.sync)) }
        TextButton(onSettings) { Text(stringResource(Res.string.settings)) }
        TextButton(repository::lock) { Text(stringResource(Res.string.lock)) }
    }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ editing = "login:" }) { Text(stringResource(Res.string.new_login)) }
            OutlinedButton({ editing = "note:" }) { Text(stringResource(Res.string.new_note)) }
        }
        LazyColumn {
            // The empty message appears only when both lists are empty; each section heading
            // appears only when its own list has items.
            if (vault.logins.isEmpty() && vault.notes.isEmpty()) {
                item { Text(stringResource(Res.string.vault_empty), Modifier.fillMaxWidth()) }
            }
            if (vault.logins.isNotEmpty()) item { Section(stringResource(Res.string.logins)) }
            // Sorted by lower-cased name, so "bank" comes after "Alpha"; keying rows by id keeps
            // each row's state with its item when the order changes.
            items(vault.logins.sortedBy { it.name.lowercase() }, key = { it.id }) { login ->
                ListItem(
                    headlineContent = { Text(login.name) },
                    supportingContent = {
                        Column {
                            // Username and changed time are joined by " · " with blank parts
                            // dropped, so a login with no username shows just the time.
                            Text(listOf(login.username, stringResource(Res.string.changed_at, changed(login.modifiedAt))).filter(String::isNotBlank).joinToString(" · "))
                            CopyButtons(login)
                        }
                    },
                    modifier = Modifier.clickable { editing = "login:${login.id}" },
                )
            }
            if (vault.notes.isNotEmpty()) item { Section(stringResource(Res.string.notes)) }
            // Notes are sorted by lower-cased title in the same way.
            items(vault.notes.sortedBy { it.title.lowercase() }, key = { it.id }) { note ->
                ListItem(
                    headlineContent = { Text(note.title) },
                    supportingContent = { Text(stringResource(Res.string.changed_at, changed(note.modifiedAt))) },
                    modifier = Modifier.clickable { editing = "note:${note.id}" },
                )
            }
        }
    }
}

/**
 * A section heading in the primary colour with a divider under it; both are emitted into the one
 * lazy item that calls it.
 */
@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
    HorizontalDivider()
}

/** Copies a login's username (not sensitive) and password (sensitive, cleared after a while). */
@Composable
private fun CopyButtons(login: LoginItem) {
    val platform = LocalPlatform.current
    // All labels are resolved during composition because the click handlers run outside it.
    val usernameLabel = stringResource(Res.string.login_username)
    val passwordLabel = stringResource(Res.string.login_password)
    val copiedUsername = stringResource(Res.string.copied_username)
    val copiedPassword = stringResource(Res.string.copied_password)
    // Shows the app's own message only when the platform does not confirm copies itself, so the
    // confirmation is not shown twice.
    fun told(message: String) {
        if (!platform.showsSystemCopyConfirmation()) platform.showMessage(message)
    }
    Row {
        // Each copy button appears only when its field is not empty.
        if (login.username.isNotEmpty()) {
            TextButton({
                // The username is copied with sensitive = false; the password call below leaves
                // the flag at its default.
                platform.copyToClipboard(usernameLabel, login.username, sensitive = false)
                told(copiedUsername)
            }) { Text(stringResource(Res.string.copy_username)) }
        }
        if (login.password.isNotEmpty()) {
            TextButton({
                platform.copyToClipboard(passwordLabel, login.password)
                told(copiedPassword)
            }) { Text(stringResource(Res.string.copy_password)) }
        }
    }
}

/**
 * An editor's frame: Back (and the platform's back) leaves it, Save keeps it when [valid], and
 * an item that exists can be deleted after asking.
 */
@Composable
private fun EditorFrame(
    title: String,
    exists: Boolean,
    valid: Boolean,
    onSave: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
    fields: @Composable () -> Unit,
) {
    // Always enabled while the editor is shown, so the platform's back closes it like Back, saving
    // nothing.
    LocalPlatform.current.BackHandler(true, onClose)
    // tried keeps the name error hidden on a fresh empty form until Save has been pressed once.
    var tried by remember { mutableStateOf(false) }
    var asking by remember { mutableStateOf(false) }
    ScreenFrame(title, onBack = onClose) {
        fields()
        // The same name_empty message serves a note's missing title.
        if (tried && !valid) Text(stringResource(Res.string.name_empty), color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An invalid Save only marks tried and leaves the editor open; a valid one saves and
            // then closes.
            Button({
                tried = true
                if (valid) {
                    onSave()
                    onClose()
                }
            }) { Text(stringResource(Res.string.save)) }
            // Delete appears only for an item that already exists, and it opens the confirmation
            // instead of deleting.
            if (exists) OutlinedButton({ asking = true }) { Text(stringResource(Res.string.delete)) }
        }
    }
    // Confirming hides the dialog, deletes and closes the editor; dismissing only hides it.
    if (asking) {
        ConfirmDialog(stringResource(Res.string.delete_confirm), stringResource(Res.string.delete), {
            asking = false
            onDelete()
            onClose()
        }, { asking = false })
    }
}

@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: String, singleLine: Boolean = true) {
    // A multi-line field starts at four lines.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine, minLines = if (singleLine) 1 else 4)
}

/** Adds a login when [item] is null, or changes it. */
@Composable
private fun LoginEditor(item: LoginItem?, onClose: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    // Until settings emit, Generate uses a default PasswordOptions().
    val options by remember { platform.settings.passwordOptions() }.collectAsState(PasswordOptions())
    // The fields start from item only on first composition and are kept across saved state, so a
    // later change to item does not overwrite what was typed; a new login starts with empty
    // fields.
    var name by rememberSaveable { mutableStateOf(item?.name.orEmpty()) }
    var username by rememberSaveable { mutableStateOf(item?.username.orEmpty()) }
    var password by rememberSaveable { mutableStateOf(item?.password.orEmpty()) }
    var url by rememberSaveable { mutableStateOf(item?.url.orEmpty()) }
    var notes by rememberSaveable { mutableStateOf(item?.notes.orEmpty()) }
    // Plain remember, so the password is hidden again when saved state brings the editor back.
    var shown by remember { mutableStateOf(false) }
    // The name is trimmed and the other fields kept as typed; an existing login keeps its id
    // through copy, and a new one passes null as the id to upsertLogin.
    EditorFrame(
        stringResource(if (item == null) Res.string.new_login else Res.string.edit_login),
        exists = item != null,
        valid = name.isNotBlank(),
        onSave = {
            val edited = LoginItem(name.trim(), username, password, url, notes)
            repository.upsertLogin(item?.id, if (item == null) edited else edited.copy(id = item.id))
        },
        onDelete = { item?.let { repository.deleteLogin(it.id) } },
        onClose = onClose,
    ) {
        Field(name, { name = it }, stringResource(Res.string.login_name))
        Field(username, { username = it }, stringResource(Res.string.login_username))
        PasswordInput(password, { password = it }, stringResource(Res.string.login_password), shown = shown)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                // A generated password replaces the current one and is revealed so it can be seen.
                password = PasswordGenerator.generate(options)
                shown = true
            }) { Text(stringResource(Res.string.generate)) }
            // The button names the action it will take: Hide while shown, Show while hidden.
            TextButton({ shown = !shown }) { Text(stringResource(if (shown) Res.string.hide else Res.string.show)) }
        }
        Field(url, { url = it }, stringResource(Res.string.login_url))
        Field(notes, { notes = it }, stringResource(Res.string.login_notes), singleLine = false)
    }
}

/** Adds a note when [item] is null, or changes it. */
@Composable
private fun NoteEditor(item: NoteItem?, onClose: () -> Unit) {
    val repository = LocalVaultRepository.current
    // As in LoginEditor, the title and text start from item once and survive saved state.
    var title by rememberSaveable { mutableStateOf(item?.title.orEmpty()) }
    var text by rememberSaveable { mutableStateOf(item?.text.orEmpty()) }
    // The title is trimmed and the text kept as typed; an existing note keeps its id through copy,
    // and a new one passes null to upsertNote.
    EditorFrame(
        stringResource(if (item == null) Res.string.new_note else Res.string.edit_note),
        exists = item != null,
        valid = title.isNotBlank(),
        onSave = {
            val edited = NoteItem(title.trim(), text)
            repository.upsertNote(item?.id, if (item == null) edited else edited.copy(id = item.id))
        },
        onDelete = { item?.let { repository.deleteNote(it.id) } },
        onClose = onClose,
    ) {
        Field(title, { title = it }, stringResource(Res.string.note_title))
        Field(text, { text = it }, stringResource(Res.string.note_text), singleLine = false)
    }
}
