/*
 * Tests UdpCodec, which wraps a plaintext in a datagram with a 20-byte header and 16 trailing
 * bytes under a shared key and session id, and opens it again. Decoding returns null for any
 * altered, foreign, truncated, oversized or wrong-direction packet, and ReplayWindow then refuses
 * repeated counters. All tests share one fixed key, one session id and one down plaintext.
 */
package com.zenmelin.driver

import com.zenmelin.driver.UdpCodec.KIND_DOWN
import com.zenmelin.driver.UdpCodec.KIND_UP
import com.zenmelin.driver.UdpCodec.hex
import org.junit.Assert.*
import org.junit.Test

class UdpCodecTest {
    private val key = hex("000102030405060708090a0b0c0d0e0f")
    private val sid = hex("a1a2a3a4a5a6a7a8")
    private val down = UdpCodec.downPlain(7, 42, "Ann", byteArrayOf(1, 2, 3))
    private fun enc(kind: Int, ctr: Long, plain: ByteArray, s: ByteArray = sid) = UdpCodec.encode(kind, s, ctr, key, plain)
    /**
     * dir defaults to 2, which refuses up packets. With 1, up packets pass but pong packets do
     * not; with 0, up packets also pass.
     */
    private fun dec(p: ByteArray, len: Int = p.size, dir: Int = 2) = UdpCodec.decode(p, len, key, sid, dir)

    @Test fun fixedVectorsHold() = assertTrue(UdpCodec.selfTest())

    @Test fun headerLayoutAndRoundTrip() {
        val p = enc(KIND_DOWN, 0x0102030405L, down)
        // 20 header bytes, then the plaintext, then 16 trailing bytes.
        assertEquals(20 + down.size + 16, p.size)
        assertEquals("54460106a1a2a3a4a5a6a7a80000000102030405", hex(p.copyOf(20)))
        val d = dec(p)!!
        assertEquals(KIND_DOWN to 0x0102030405L, d.kind to d.ctr)
        assertArrayEquals(down, d.plain)
        // Only len bytes of a larger, reused buffer are read.
        assertNotNull(dec(p + ByteArray(50) { 9 }, p.size))
        // An empty plaintext makes the shortest packet.
        val empty = enc(UdpCodec.KIND_PONG, 1, ByteArray(0))
        // So MIN_PACKET is 20 + 0 + 16 = 36 bytes, which is why a 35-byte buffer is refused
        // further down.
        assertEquals(UdpCodec.MIN_PACKET, empty.size)
        assertEquals(0, dec(empty)!!.plain.size)
    }

    @Test fun tamperedForeignOrReplayedPacketsAreRefused() {
        val p = enc(KIND_DOWN, 3, down)
        // Flipping the low bit of any single byte, header or body, must make decode return null.
        for (i in p.indices) assertNull("byte $i", dec(p.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }))
        assertNull(UdpCodec.decode(p, p.size, hex("ff0102030405060708090a0b0c0d0e0f"), sid))
        assertNull(UdpCodec.decode(p, p.size, key, hex("a1a2a3a4a5a6a7a9")))
        // A length one byte short or one byte long is refused.
        assertNull(dec(p, p.size - 1))
        assertNull(dec(p, p.size + 1))
        // A replayed datagram decodes again; the replay window refuses its counter.
        val w = ReplayWindow()
        assertTrue(w.accept(dec(p)!!.ctr))
        assertFalse(w.accept(dec(p)!!.ctr))
    }

    @Test fun directionIsChecked() {
        val up = enc(KIND_UP, 5, ByteArray(3))
        assertNull(dec(up))
        assertEquals(KIND_UP, dec(up, dir = 1)!!.kind)
        assertEquals(KIND_UP, dec(up, dir = 0)!!.kind)
        assertNull(dec(enc(UdpCodec.KIND_PONG, 5, ByteArray(3)), dir = 1))
    }

    @Test fun sizeLimitsAndBadEncodeArguments() {
        // With 36 bytes of overhead, a plaintext of MAX_PACKET - 36 fills a packet exactly, and
        // one more byte makes it too large to decode.
        assertNotNull(dec(enc(KIND_DOWN, 1, ByteArray(UdpCodec.MAX_PACKET - 36))))
        assertNull(dec(enc(KIND_DOWN, 1, ByteArray(UdpCodec.MAX_PACKET - 35))))
        assertNull(dec(ByteArray(35)))
        // A counter of 0 or below, the unknown kind 7, and a 7-byte session id instead of 8 each
        // make encode throw.
        for ((kind, ctr, s) in listOf(Triple(KIND_UP, 0L, sid), Triple(KIND_UP, -1L, sid), Triple(7, 1L, sid), Triple(KIND_UP, 1L, ByteArray(7))))
            assertThrows(IllegalArgumentException::class.java) { enc(kind, ctr, ByteArray(1), s) }
    }

    @Test fun upAndDownPlaintexts() {
        val up = UdpCodec.upPlain(7, 42, byteArrayOf(5))
        // upPlain writes bid in 16 bits and seq in 32 bits ahead of the payload, so one payload
        // byte gives seven bytes.
        assertEquals("00070000002a05", hex(up))
        // bid keeps 16 bits, seq 32 bits read unsigned.
        val u = UdpCodec.parseUp(UdpCodec.upPlain(0x1_0007, 0xFFFF_FFFFL, byteArrayOf(5)))!!
        assertEquals(7 to 4_294_967_295L, u.bid to u.seq)
        // Cut to six bytes, without its payload byte, the up plaintext does not parse.
        assertNull(UdpCodec.parseUp(up.copyOf(6)))
        val d = UdpCodec.parseDown(down)!!
        assertEquals(listOf<Any>(7, 42L, "Ann"), listOf(d.bid, d.seq, d.from))
        assertArrayEquals(byteArrayOf(1, 2, 3), d.opus)
        // A down plaintext with no payload does not parse, and neither does one cut to seven
        // bytes.
        assertNull(UdpCodec.parseDown(UdpCodec.downPlain(7, 42, "Ann", ByteArray(0))))
        assertNull(UdpCodec.parseDown(down.copyOf(7)))
    }
}
