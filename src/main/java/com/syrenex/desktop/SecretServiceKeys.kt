/*
 * Keeps quick-unlock keys as items in the desktop Secret Service over D-Bus, found by schema,
 * service and account attributes. Each call gets a connection from the bus supplier and unlocks
 * the default collection or the matching items. It then opens a session to move the secret.
 * Whenever the service answers with a prompt path other than "/", the call waits for that prompt's
 * Completed signal. Public methods catch every failure and report it as null or nothing, and the
 * biometric and touch operations always return false or null.
 */
package com.syrenex.desktop

import com.syrenex.crypto.Crypto
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.Variant

/**
 * Holds quick-unlock keys in the freedesktop Secret Service.
 *
 * [service] is stored as an item attribute, so items of different builds stay apart.
 */
class SecretServiceKeys(
    private val bus: () -> DBusConnection?,
    private val service: String,
    private val waitMillis: Long = 120_000L,
) : DeviceKeys {

    override val biometrics: Boolean
        get() = false

    override fun newKey(name: String): ByteArray? {
        // The key is returned only once it is stored; on any failure it is zeroed before null is
        // returned.
        val key = Crypto.randomBytes(KEY_BYTES)
        val stored = runCatching { store(name, key) }.getOrDefault(false)
        if (stored) return key else {
            key.fill(0)
            return null
        }
    }

    /**
     * A missing bus, a refused unlock or any D-Bus exception all give null, the same as no
     * matching item.
     */
    override fun key(name: String): ByteArray? = runCatching { read(name) }.getOrNull()

    override fun delete(name: String) {
        runCatching { remove(name) }
    }

    override fun biometricState(): ByteArray? = null

    override fun touchNewKey(name: String, reason: String, cancel: String): Touched? = null

    override fun touchKey(name: String, reason: String, cancel: String): Touched? = null

    /**
     * The same three attributes are used to create and to search, so a key stored under one
     * service string is never found under another.
     */
    private fun attributes(name: String): Map<String, String> =
        mapOf(
            SCHEMA_ATTRIBUTE to SCHEMA,
            "service" to service,
            "account" to name,
        )

    private fun store(name: String, key: ByteArray): Boolean {
        // Returns false without throwing when there is no bus, no collection behind the "default"
        // alias, or the unlock is refused.
        val conn = bus() ?: return false
        val secrets = conn.getRemoteObject(SECRETS, SERVICE_PATH, SecretService::class.java)
        val collection = secrets.readAlias("default")
        if (collection.path == NONE) return false
        if (!unlock(conn, secrets, listOf(collection))) return false

        return withSession(conn, secrets) { session ->
            val target = conn.getRemoteObject(SECRETS, collection.path, SecretCollection::class.java)
            val properties = mapOf(
                "org.freedesktop.Secret.Item.Label" to Variant(label(name)),
                "org.freedesktop.Secret.Item.Attributes" to Variant(attributes(name), "a{ss}"),
            )
            // The final true asks the service to replace an item with the same attributes instead
            // of adding a duplicate.
            val (_, asked) = target.createItem(
                properties,
                Secret(session, ByteArray(0), key, CONTENT_TYPE),
                true,
            )
            asked.path == NONE || prompt(conn, asked) != null
        }
    }

    private fun read(name: String): ByteArray? {
        val conn = bus() ?: return null
        val secrets = conn.getRemoteObject(SECRETS, SERVICE_PATH, SecretService::class.java)
        val (unlocked, locked) = secrets.searchItems(attributes(name))
        // Already unlocked matches are used as they are; locked ones are unlocked only when no
        // unlocked match exists. With several matches only the first is read.
        val items = when {
            unlocked.isNotEmpty() -> unlocked
            locked.isEmpty() -> return null
            else -> {
                if (!unlock(conn, secrets, locked)) return null
                locked
            }
        }
        val item = items.first()
        // A plain session hands the bytes over in the clear.
        return withSession(conn, secrets) { session ->
            val found = secrets.getSecrets(listOf(item), session)
            // The returned map is keyed by item path, so the entry is matched on the path string
            // and its secret bytes are taken.
            found.entries.firstOrNull { it.key.path == item.path }?.value?.value
        }
    }

    private fun remove(name: String) {
        val conn = bus() ?: return
        val secrets = conn.getRemoteObject(SECRETS, SERVICE_PATH, SecretService::class.java)
        val (unlocked, locked) = secrets.searchItems(attributes(name))
        // If locked matches cannot be unlocked, nothing is deleted, not even the unlocked ones.
        if (locked.isNotEmpty() && !unlock(conn, secrets, locked)) return
        for (item in unlocked + locked) {
            val target = conn.getRemoteObject(SECRETS, item.path, SecretItem::class.java)
            val prompted = target.delete()
            // The outcome of a deletion prompt is ignored.
            if (prompted.path != NONE) prompt(conn, prompted)
        }
    }

    /**
     * With a prompt, success means it completed without dismissal. Otherwise every requested path
     * must come back unlocked, so asking for two items and getting one back gives false.
     */
    private fun unlock(conn: DBusConnection, secrets: SecretService, objects: List<DBusPath>): Boolean {
        val (unlocked, asked) = secrets.unlock(objects)
        if (asked.path != NONE) return prompt(conn, asked) != null
        return objects.all { wanted -> unlocked.any { it.path == wanted.path } }
    }

    /**
     * Completes the prompt and returns what it paid out, or null when the user dismissed it or it
     * timed out.
     */
    private fun prompt(conn: DBusConnection, path: DBusPath): Variant<*>? {
        val target = conn.getRemoteObject(SECRETS, path.path, SecretPrompt::class.java)
        val done = CountDownLatch(1)
        val outcome = AtomicReference<SecretPrompt.Completed?>()
        // The handler is added before Prompt is called so an immediate signal is not missed. It
        // checks the path because it receives Completed signals from every prompt.
        val signal = conn.addSigHandler(SecretPrompt.Completed::class.java) { completed ->
            if (completed.path == path.path) {
                outcome.set(completed)
                done.countDown()
            }
        }
        try {
            target.prompt("")
            // After waitMillis, which defaults to two minutes, the prompt is dismissed as far as
            // possible and null is returned.
            if (!done.await(waitMillis, TimeUnit.MILLISECONDS)) {
                runCatching { target.dismiss() }
                return null
            }
        } finally {
            // The handler is closed on every exit, including when the Prompt call throws.
            runCatching { signal.close() }
        }
        val result = outcome.get()
        return if (result == null || result.dismissed) null else result.result
    }

    private fun <T> withSession(
        conn: DBusConnection,
        secrets: SecretService,
        block: (DBusPath) -> T,
    ): T {
        // The session is closed in finally even if the block throws, and a failed close is ignored
        // so it cannot hide the block's result.
        val (_, session) = secrets.openSession(ALGORITHM, Variant(""))
        return try {
            block(session)
        } finally {
            runCatching {
                conn.getRemoteObject(SECRETS, session.path, SecretSession::class.java).close()
            }
        }
    }

    private fun label(name: String): String {
        val app = if (service.startsWith("com.syrenex.dev.")) "Adytum Vault Dev" else "Adytum Vault"
        // Locale.ROOT keeps the label the same in every locale, so a name of "pin" ends the label
        // with "PIN key".
        return "$app ${name.uppercase(Locale.ROOT)} key"
    }

    companion object {
        const val SECRETS = "org.freedesktop.secrets"
        private const val SERVICE_PATH = "/org/freedesktop/secrets"
        /**
         * The Secret Service returns the path "/" to mean no object, such as no prompt needed or
         * no collection behind an alias.
         */
        private const val NONE = "/"
        private const val ALGORITHM = "plain"
        private const val CONTENT_TYPE = "application/octet-stream"
        private const val SCHEMA_ATTRIBUTE = "xdg:schema"
        private const val SCHEMA = "com.syrenex.QuickUnlock"
        private const val KEY_BYTES = 32
    }
}
