/*
 * Checks that ConnectSocketReply answers its ack with one JSON object: ok true for a null reason,
 * and ok false with the reason otherwise, even an empty one. A null ack must not throw.
 */
package com.zenmelin.driver

import io.socket.client.Ack
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ConnectSocketReplyTest {
    private fun reply(reason: String?): String {
        val got = ArrayList<Any?>()
        ConnectSocketReply(Ack { args -> got.addAll(args) })(reason)
        assertEquals(1, got.size)
        return (got[0] as JSONObject).toString()
    }

    @Test fun answersOkOrRefusalWithReason() {
        assertEquals("""{"ok":true}""", reply(null))
        assertEquals("""{"ok":false,"reason":"busy"}""", reply("busy"))
        assertEquals("""{"ok":false,"reason":""}""", reply(""))
        ConnectSocketReply(null)("busy") // no ack: nothing to answer, no failure
    }
}
