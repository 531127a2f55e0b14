/*
 * Builds and checks encrypted UDP datagrams and the plaintext payloads they carry. encode writes
 * the header, feeds it to AES-GCM as additional data and appends ciphertext plus tag. decode
 * checks length, magic, version, direction, sid and counter before decrypting, and returns null
 * for anything rejected. The nonce comes from the kind's direction and the header counter, so it
 * is never sent. UP and DOWN payload builders and parsers work on the plaintext alone, and
 * selfTest runs the whole path against fixed vectors.
 */
package com.zenmelin.driver

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wire codec for the encrypted UDP path. Every datagram is a 20-byte header ('T','F',
 * version, kind, 8-byte sid, 8-byte counter) that is authenticated as AAD, followed by the
 * AES-GCM ciphertext and tag. The nonce is the direction byte plus the counter.
 */
object UdpCodec {

    // 'T','F', version 1
    const val VERSION = 0x01

    const val MAX_PACKET = 1200

    const val MAX_OPUS = 1000
    /**
     * 36 is HEADER_LEN plus TAG_LEN, so the shortest datagram decode accepts carries an empty
     * plaintext.
     */
    const val MIN_PACKET = 36
    const val HEADER_LEN = 20
    const val TAG_LEN = 16

    const val CTR_LIMIT = 1L shl 40

    const val KIND_BIND = 0x01; const val KIND_BOUND = 0x02; const val KIND_PING = 0x03
    const val KIND_PONG = 0x04; const val KIND_UP = 0x05; const val KIND_DOWN = 0x06

    /**
     * The direction feeds both the nonce and decode's direction filter; any other kind gives 0,
     * which encode rejects and decode drops.
     */
    fun dirOf(kind: Int) = when (kind) { KIND_BIND, KIND_PING, KIND_UP -> 1; KIND_BOUND, KIND_PONG, KIND_DOWN -> 2; else -> 0 }

    // One cached cipher per thread, re-initialised for every use.
    private val ciphers = ThreadLocal.withInitial {
        Cipher.getInstance("AES/GCM/NoPadding")
    }

    /**
     * Byte 0 is the direction, bytes 1-3 stay zero and bytes 4-11 hold the counter big-endian; for
     * dir 2 and ctr 3 that is 02, ten zero bytes, then 03. The direction byte keeps the two sides'
     * nonces apart even when their counters are equal.
     */
    private fun nonce(dir: Int, ctr: Long) = ByteArray(12).also {
        it[0] = dir.toByte()
        for (i in 0..7) it[4 + i] = (ctr ushr (56 - 8 * i)).toByte()
    }

    /**
     * Re-inits the thread's cached cipher for every call. On encrypt, a security exception is
     * retried once on a new instance; on decrypt it is rethrown so decode can return null.
     */
    private fun <T> withCipher(mode: Int, key: ByteArray, nonce: ByteArray, use: (Cipher) -> T): T {
        val spec = GCMParameterSpec(128, nonce); val keySpec = SecretKeySpec(key, "AES")
        return try {
            ciphers.get()!!.also { it.init(mode, keySpec, spec) }.let(use)
        } catch (e: GeneralSecurityException) {
            // A failed decrypt is reported as is; anything else is retried on a fresh cipher.
            if (mode == Cipher.DECRYPT_MODE) throw e
            Cipher.getInstance("AES/GCM/NoPadding").also { it.init(mode, keySpec, spec) }.let(use)
        } catch (e: IllegalStateException) {
            // The cached cipher is in a bad state: fall back to a fresh instance.
            Cipher.getInstance("AES/GCM/NoPadding").also { it.init(mode, keySpec, spec) }.let(use)
        }
    }

    private fun header(kind: Int, sid: ByteArray, ctr: Long): ByteArray {
        val out = ByteArray(HEADER_LEN)
        out[0] = 0x54; out[1] = 0x46; out[2] = VERSION.toByte(); out[3] = kind.toByte()
        sid.copyInto(out, 4)
        for (i in 0..7) out[12 + i] = (ctr ushr (56 - 8 * i)).toByte()
        return out
    }

    fun encode(kind: Int, sid: ByteArray, ctr: Long, key: ByteArray, plain: ByteArray): ByteArray {
        // A positive counter is required because decode rejects zero and negative counters.
        require(sid.size == 8 && dirOf(kind) != 0 && ctr > 0)
        val aad = header(kind, sid, ctr)
        val ct = withCipher(Cipher.ENCRYPT_MODE, key, nonce(dirOf(kind), ctr)) { it.updateAAD(aad); it.doFinal(plain) }
        return aad + ct
    }

    class Packet(val kind: Int, val ctr: Long, val plain: ByteArray)

    fun decode(buf: ByteArray, len: Int, key: ByteArray, sid: ByteArray, expectDir: Int = 2): Packet? {
        /**
         * Cheap structural checks run first, so malformed or foreign datagrams are dropped before
         * any cipher work.
         */
        if (len < MIN_PACKET || len > MAX_PACKET || len > buf.size) return null
        if (buf[0] != 0x54.toByte() || buf[1] != 0x46.toByte() || buf[2] != VERSION.toByte()) return null
        val kind = buf[3].toInt() and 0xff
        /**
         * expectDir 0 accepts either direction; the default 2 accepts only BOUND, PONG and DOWN.
         */
        val dir = dirOf(kind); if (dir == 0 || (expectDir != 0 && dir != expectDir)) return null
        for (i in 0..7) if (buf[4 + i] != sid[i]) return null
        /**
         * A set top bit makes the counter negative, and the next check rejects it.
         */
        var ctr = 0L; for (i in 0..7) ctr = (ctr shl 8) or (buf[12 + i].toLong() and 0xff)
        if (ctr <= 0) return null
        return try {
            // The received header is the AAD, so changing the kind, sid or counter fails the tag
            // check; the decrypted span includes the 16-byte tag.
            val plain = withCipher(Cipher.DECRYPT_MODE, key, nonce(dir, ctr)) { it.updateAAD(buf, 0, HEADER_LEN); it.doFinal(buf, HEADER_LEN, len - HEADER_LEN) }
            Packet(kind, ctr, plain)
        } catch (e: GeneralSecurityException) { null }
        // A packet that fails authentication is silently dropped.
    }

    // ── Plaintext shapes, encrypted as a unit ─────────
    fun pingPlain(flags: Int) = byteArrayOf(flags.toByte())

    /**
     * bid takes two bytes and the low 32 bits of seq take four, followed by the Opus data; bid 7
     * and seq 42 give 00 07 00 00 00 2a.
     */
    fun upPlain(bid: Int, seq: Long, opus: ByteArray): ByteArray {
        val out = ByteArray(6 + opus.size)
        out[0] = (bid ushr 8).toByte(); out[1] = bid.toByte()
        for (i in 0..3) out[2 + i] = (seq ushr (24 - 8 * i)).toByte()
        opus.copyInto(out, 6); return out
    }

    class Up(val bid: Int, val seq: Long, val opus: ByteArray)

    fun parseUp(p: ByteArray): Up? {
        /**
         * Seven bytes means at least one Opus byte after the six-byte prefix.
         */
        if (p.size < 7) return null
        return Up(bidOf(p), seqOf(p), p.copyOfRange(6, p.size))
    }

    fun downPlain(bid: Int, seq: Long, from: String, opus: ByteArray): ByteArray {
        val fromBytes = from.toByteArray(Charsets.UTF_8)
        val out = ByteArray(7 + fromBytes.size + opus.size)
        out[0] = (bid ushr 8).toByte(); out[1] = bid.toByte()
        for (i in 0..3) out[2 + i] = (seq ushr (24 - 8 * i)).toByte()
        out[6] = fromBytes.size.toByte()
        fromBytes.copyInto(out, 7); opus.copyInto(out, 7 + fromBytes.size); return out
    }

    class Down(val bid: Int, val seq: Long, val from: String, val opus: ByteArray)

    fun parseDown(p: ByteArray): Down? {
        if (p.size < 8) return null
        val fromLen = p[6].toInt() and 0xff
        /**
         * Byte 6 gives the UTF-8 length of the sender name; this requires the whole name plus at
         * least one Opus byte.
         */
        if (p.size < 7 + fromLen + 1) return null
        return Down(bidOf(p), seqOf(p), String(p, 7, fromLen, Charsets.UTF_8), p.copyOfRange(7 + fromLen, p.size))
    }

    private fun bidOf(p: ByteArray) = ((p[0].toInt() and 0xff) shl 8) or (p[1].toInt() and 0xff)
    /**
     * The four bytes are read unsigned, so seq ranges from 0 to 2^32 - 1.
     */
    private fun seqOf(p: ByteArray): Long { var s = 0L; for (i in 0..3) s = (s shl 8) or (p[2 + i].toLong() and 0xff); return s }

    // ── Hex + the self-test ──────────────────────────────────────────
    fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** Checks the codec against fixed encode and decode vectors. */
    fun selfTest(): Boolean = runCatching {
        // runCatching turns any exception into a false result instead of a throw.
        val key = hex("000102030405060708090a0b0c0d0e0f")
        val sid = hex("a1a2a3a4a5a6a7a8")
        // The encoded PING with counter 2 must match a fixed expected datagram byte for byte.
        val ping = encode(KIND_PING, sid, 2, key, pingPlain(1))
        val inbound = hex("54460106a1a2a3a4a5a6a7a80000000000000003a2de0b7a3c9d657821311d048e7f297331c5a7c6bf0aa05f75b26859cc0849b871c7529f8b3ea3a04cce61a09d755b1c958b0e6e8deec5")
        // The fixed inbound datagram is decoded with the default direction 2, and its DOWN payload
        // fields are then compared.
        val dec = decode(inbound, inbound.size, key, sid)
        val down = dec?.let { parseDown(it.plain) }
        hex(ping) == "54460103a1a2a3a4a5a6a7a80000000000000002d5445dc0597af4321d4aca17b68de933ef" &&
            dec != null && dec.kind == KIND_DOWN && dec.ctr == 3L &&
            down != null && down.bid == 7 && down.seq == 42L && down.from == "cmsyl7fuu00098rja13otjxr1" &&
            hex(down.opus) == "f8ffc0de017f80"
    }.getOrDefault(false)
}
