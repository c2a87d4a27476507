/*
 * One instance: a second launch finds the first running, asks it to show itself and is told to
 * exit; a background launch asks nothing.
 */
package com.syrenex.desktop

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OneInstanceTest {
    @Test
    fun `a second launch raises the first and exits`() {
        val dir = Files.createTempDirectory("one-instance").toFile()
        val first = OneInstance.claim(dir, quiet = false)
        assertTrue(first is OneInstance.Claim.Held)
        val shown = LinkedBlockingQueue<String>()
        (first as OneInstance.Claim.Held).instance.listen { shown += "shown" }

        // Started in the background (at login), a second copy leaves the first alone.
        assertEquals(OneInstance.Claim.Running, OneInstance.claim(dir, quiet = true))
        assertNull(shown.poll(1, TimeUnit.SECONDS))

        assertEquals(OneInstance.Claim.Running, OneInstance.claim(dir, quiet = false))
        assertEquals("shown", shown.poll(10, TimeUnit.SECONDS))
    }
}
