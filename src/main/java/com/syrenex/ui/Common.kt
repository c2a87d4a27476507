/*
 * Small pieces the screens share: a screen's frame with its title, back button and actions, the
 * password field, a switch with its label, a row of choices, a confirmation dialog and the
 * formatting of an item's modified time.
 */
package com.syrenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.syrenex.LocalAppLocale
import com.syrenex.LocalPlatform
import com.syrenex.res.Res
import com.syrenex.res.back
import com.syrenex.res.cancel
import org.jetbrains.compose.resources.stringResource
import java.text.SimpleDateFormat
import java.util.Date

/** A screen: a title row with an optional Back and [actions], then [content], scrolled when [scroll]. */
@Composable
internal fun ScreenFrame(
    title: String,
    onBack: (() -> Unit)? = null,
    scroll: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (onBack != null) TextButton(onBack) { Text(stringResource(Res.string.back)) }
            Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            actions()
        }
        val body = if (scroll) Modifier.weight(1f).verticalScroll(rememberScrollState()) else Modifier.weight(1f)
        Column(body.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/** A one-line text field whose text is hidden unless [shown]; Enter calls [onDone]. */
@Composable
internal fun PasswordInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    shown: Boolean = false,
    digits: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value,
        onValueChange,
        modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (digits) KeyboardType.NumberPassword else KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
    )
}

/** A switch with its label in front; the whole row flips it. */
@Composable
internal fun LabeledSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        Switch(checked, null)
    }
}

/** A titled row of chips, one of which is [selected]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> Choices(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(value == selected, { onSelect(value) }, label = { Text(label) })
        }
    }
}

/** Asks [text] with [confirm] and Cancel. */
@Composable
internal fun ConfirmDialog(text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(Res.string.cancel)) } },
        text = { Text(text) },
    )
}

/**
 * Formats a time in milliseconds as the app's language writes a date with the time, in the
 * system's 12- or 24-hour clock.
 */
@Composable
internal fun rememberDateTimeFormat(): (Long) -> String {
    val platform = LocalPlatform.current
    val locale = LocalAppLocale.current
    return remember(platform, locale) {
        // Single-letter hour and minute fields: the JDK resolves "yMMMdHm" but not "yMMMdHHmm".
        val skeleton = if (platform.is24HourClock) "yMMMdHm" else "yMMMdjm"
        // Used on the UI thread only, where SimpleDateFormat's shared state is safe.
        val format = SimpleDateFormat(platform.bestDateTimePattern(locale, skeleton), locale);
        { millis -> format.format(Date(millis)) }
    }
}
