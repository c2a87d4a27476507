/*
 * The sync protocol, one class for both ends: the computer starts (COMPUTER) and the phone
 * answers (PHONE). Pairing agrees a key by ECDH on P-256 and shows both users a six-digit code
 * made from it; a sync then trades the two vaults in frames sealed with AES-GCM under a key made
 * from the pairing's key, and each side merges what it got. A side whose vault is locked sends
 * nothing of it and holds what it got in the SyncInbox until the vault opens.
 */
package com.syrenex.sync

import com.syrenex.VaultData
import com.syrenex.VaultRepository
import com.syrenex.crypto.Crypto
import com.syrenex.crypto.HmacAlgorithm
import com.syrenex.crypto.P256Key
import com.syrenex.desktop.DataDirectory
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.UUID

/**
 * Pairs and syncs this side's vault with the device at the far end of [link].
 *
 * The frames, each a JSON object; the first ones are plain, those after the pairing sealed
 * (12-byte random IV, then AES-GCM output) under HMAC-SHA256(pairing key, "session" | computer
 * nonce | phone nonce):
 * - pairing: computer `pair` (device, pairing id, nonce) → phone `commit` (device, SHA-256 of
 *   its point, nonce) → computer `point` → phone `point`; both derive the key and the code, and
 *   each, once its user answered, sends `confirm` (computer first). Then the sync below follows
 *   at once, with the pairing's nonces.
 * - sync: computer `sync` (device, the ids of its pairings, nonce) → phone `sync` (device, the
 *   id it knows, nonce), or `error` (reason) from a phone that knows none of them.
 * - sealed: computer `data` (its vault, or none while locked) → phone `data` → computer `done`.
 *
 * [kind] PHONE answers whichever the computer starts: [pairAndSync] takes a pairing or a sync,
 * [sync] only a sync. [inbox] holds what arrives while the vault is locked; by default the one
 * in the app's data directory.
 */
class SyncClient(
    private val link: SyncLink,
    private val vaultRepository: VaultRepository,
    private val store: PairingStore,
    private val deviceId: String,
    private val kind: DeviceKind,
    private val inbox: SyncInbox? = null,
) {
    /** The pairing the last sync ran under; null before one got that far. */
    @Volatile
    var pairing: Pairing? = null
        private set

    /** Pairs (showing [confirm] the code; false refuses) and then syncs. */
    suspend fun pairAndSync(confirm: suspend (String) -> Boolean): SyncResult = guarded {
        if (kind == DeviceKind.COMPUTER) pairFirst(confirm) else answer(confirm)
    }

    /** Syncs with a device already paired. */
    suspend fun sync(): SyncResult = guarded {
        if (kind == DeviceKind.COMPUTER) syncFirst() else answer(null)
    }

    private suspend fun guarded(block: suspend () -> SyncResult): SyncResult =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Refused) {
            SyncResult.Failed(e.message ?: "refused")
        } catch (e: GeneralSecurityException) {
            SyncResult.Failed("a frame did not open: altered on the way, or not from the paired device")
        } catch (e: SerializationException) {
            SyncResult.Failed("a frame that is not part of sync")
        } catch (e: IllegalArgumentException) {
            SyncResult.Failed("a frame that is not part of sync")
        } catch (e: Exception) {
            SyncResult.Failed(e.message ?: e.toString())
        }

    // --- the computer's side ------------------------------------------------

    private suspend fun pairFirst(confirm: suspend (String) -> Boolean): SyncResult {
        val ourNonce = Crypto.randomBytes(NONCE)
        val id = UUID.randomUUID().toString()
        sendPlain(Message("pair", device = deviceId, id = id, nonce = b64(ourNonce)))
        val promise = receivePlain("commit")
        val key = Crypto.newP256Key()
        sendPlain(Message("point", point = b64(key.publicPoint)))
        val theirPoint = Crypto.checkP256Point(unb64(receivePlain("point").point))
        // The phone promised its point before it saw ours, so neither side can pick its key to
        // steer the code.
        if (!Crypto.sha256(theirPoint).contentEquals(unb64(promise.commit))) throw Refused("the phone's key is not the one it promised")
        val (shared, code) = agree(key, key.publicPoint, theirPoint)
        val ok = confirm(code)
        sendPlain(Message("confirm", ok = ok))
        val theirOk = receivePlain("confirm").ok == true
        if (!ok) throw Refused("the code was not confirmed here")
        if (!theirOk) throw Refused("the code was not confirmed on the phone")
        val pairing = keep(Pairing(id, promise.device ?: "phone", b64(shared)))
        return exchange(pairing, ourNonce, unb64(promise.nonce), newlyPaired = true)
    }

    private suspend fun syncFirst(): SyncResult {
        val pairings = store.pairings()
        if (pairings.isEmpty()) throw Refused("no phone is paired")
        val ourNonce = Crypto.randomBytes(NONCE)
        sendPlain(Message("sync", device = deviceId, ids = pairings.map { it.id }, nonce = b64(ourNonce)))
        val answer = receivePlain("sync")
        val pairing = pairings.find { it.id == answer.id } ?: throw Refused("the phone named no pairing of this computer")
        return exchange(pairing, ourNonce, unb64(answer.nonce), newlyPaired = false)
    }

    // --- the phone's side -------------------------------------------------------

    private suspend fun answer(confirm: (suspend (String) -> Boolean)?): SyncResult {
        val hello = receivePlain(null)
        val ourNonce = Crypto.randomBytes(NONCE)
        when (hello.step) {
            "pair" -> {
                if (confirm == null) return refuse("this phone is not pairing now")
                val key = Crypto.newP256Key()
                sendPlain(Message("commit", device = deviceId, commit = b64(Crypto.sha256(key.publicPoint)), nonce = b64(ourNonce)))
                val theirPoint = Crypto.checkP256Point(unb64(receivePlain("point").point))
                sendPlain(Message("point", point = b64(key.publicPoint)))
                val (shared, code) = agree(key, theirPoint, key.publicPoint)
                val ok = confirm(code)
                val theirOk = receivePlain("confirm").ok == true
                sendPlain(Message("confirm", ok = ok))
                if (!ok) throw Refused("the code was not confirmed here")
                if (!theirOk) throw Refused("the code was not confirmed on the computer")
                val pairing = keep(Pairing(hello.id ?: throw Refused("no pairing id"), hello.device ?: "computer", b64(shared)))
                return exchange(pairing, unb64(hello.nonce), ourNonce, newlyPaired = true)
            }
            "sync" -> {
                val pairing = store.pairings().find { it.id in hello.ids.orEmpty() }
                    ?: return refuse("this phone is not paired with ${hello.device ?: "that computer"}: pair again")
                sendPlain(Message("sync", device = deviceId, id = pairing.id, nonce = b64(ourNonce)))
                return exchange(pairing, unb64(hello.nonce), ourNonce, newlyPaired = false)
            }
            else -> throw Refused("an unexpected ${hello.step}")
        }
    }

    private suspend fun refuse(reason: String): SyncResult {
        sendPlain(Message("error", reason = reason))
        return SyncResult.Failed(reason)
    }

    // --- both ---------------------------------------------------------------

    /** Trades the vaults under the session key and merges; the same steps from either end. */
    private suspend fun exchange(pairing: Pairing, computerNonce: ByteArray, phoneNonce: ByteArray, newlyPaired: Boolean): SyncResult {
        this.pairing = pairing
        val key = hmac(pairing.keyBytes(), "session".encodeToByteArray() + computerNonce + phoneNonce)
        val existed = vaultRepository.exists()
        val open = vaultRepository.unlocked.value
        val ours = Message("data", vault = if (open) vaultRepository.vault.value else null)
        val theirs: VaultData?
        if (kind == DeviceKind.COMPUTER) {
            sendSealed(key, ours)
            theirs = receiveSealed(key, "data").vault
        } else {
            theirs = receiveSealed(key, "data").vault
            sendSealed(key, ours)
            receiveSealed(key, "done")
        }
        var changedHere = 0
        if (theirs != null) {
            if (open) {
                if (VaultMerge.merge(vaultRepository.vault.value, theirs) != vaultRepository.vault.value) {
                    vaultRepository.update { mine -> VaultMerge.merge(mine, theirs).also { changedHere = VaultMerge.changes(mine, it) } }
                }
            } else {
                (inbox ?: SyncInbox(File(DataDirectory.resolve(), SyncInbox.DIR_NAME))).hold(pairing, theirs)
            }
        }
        // The computer's last word tells the phone that its data arrived.
        if (kind == DeviceKind.COMPUTER) sendSealed(key, Message("done"))
        // The other side merges by the same rules; a locked side holds and changes nothing yet.
        val mine = ours.vault
        val changedThere = if (mine != null && theirs != null) VaultMerge.changes(theirs, VaultMerge.merge(theirs, mine)) else 0
        return SyncResult.Synced(
            peerName = pairing.peerName,
            changedHere = changedHere,
            changedThere = changedThere,
            newlyPaired = newlyPaired,
            vaultCreated = !existed && vaultRepository.exists(),
            held = theirs != null && !open,
        )
    }

    /** Keeps [pairing], in place of any earlier one with the same device. */
    private fun keep(pairing: Pairing): Pairing {
        store.pairings().filter { it.peerName == pairing.peerName }.forEach { store.remove(it.id) }
        store.add(pairing)
        return pairing
    }

    /** The shared key and the code, from the shared secret and both points (the computer's first). */
    private fun agree(key: P256Key, computerPoint: ByteArray, phonePoint: ByteArray): Pair<ByteArray, String> {
        val secret = key.agree(if (kind == DeviceKind.COMPUTER) phonePoint else computerPoint)
        val points = computerPoint + phonePoint
        val shared = hmac(secret, "key".encodeToByteArray() + points)
        val digest = hmac(secret, "code".encodeToByteArray() + points)
        val number = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
        secret.fill(0)
        return shared to "%06d".format(number % 1_000_000)
    }

    private suspend fun sendPlain(message: Message) = link.send(json.encodeToString(Message.serializer(), message).encodeToByteArray())

    /** The next plain frame, which must be [step] (any when null); an `error` ends the sync. */
    private suspend fun receivePlain(step: String?): Message {
        val message = json.decodeFromString(Message.serializer(), link.receive().decodeToString())
        if (message.step == "error") throw Refused(message.reason ?: "refused by the other side")
        if (step != null && message.step != step) throw Refused("expected $step, got ${message.step}")
        return message
    }

    private suspend fun sendSealed(key: ByteArray, message: Message) {
        val iv = Crypto.randomBytes(IV)
        link.send(iv + Crypto.aesGcmSeal(key, iv, json.encodeToString(Message.serializer(), message).encodeToByteArray()))
    }

    private suspend fun receiveSealed(key: ByteArray, step: String): Message {
        val frame = link.receive()
        if (frame.size < IV + 16) throw Refused("a sealed frame too short")
        val plain = Crypto.aesGcmOpen(key, frame.copyOf(IV), frame.copyOfRange(IV, frame.size))
        val message = json.decodeFromString(Message.serializer(), plain.decodeToString())
        if (message.step != step) throw Refused("expected $step, got ${message.step}")
        return message
    }

    /** One frame of the protocol; only the fields its step uses are set. */
    @Serializable
    private data class Message(
        val step: String,
        val device: String? = null,
        val id: String? = null,
        val ids: List<String>? = null,
        val nonce: String? = null,
        val commit: String? = null,
        val point: String? = null,
        val ok: Boolean? = null,
        val vault: VaultData? = null,
        val reason: String? = null,
    )

    /** The other side refused, or broke the protocol. */
    private class Refused(message: String) : Exception(message)

    private companion object {
        const val NONCE = 16
        const val IV = 12
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

        fun hmac(key: ByteArray, data: ByteArray) = Crypto.engine.hmac(HmacAlgorithm.SHA256, key, data)
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun unb64(text: String?): ByteArray = Base64.getDecoder().decode(text ?: throw Refused("a frame with a field missing"))
    }
}
