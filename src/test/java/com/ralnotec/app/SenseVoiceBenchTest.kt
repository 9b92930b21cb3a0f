/*
 * Calls SenseVoiceBench.run directly on the test thread with one thread, two repeats and one
 * second. The cases are a missing model, an unknown execution provider and a file that fails to
 * load, plus the frame-count helper.
 */
package com.ralnotec.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SenseVoiceBenchTest {
    private fun config(model: String, ep: String = "cpu") = SenseVoiceBench.Config(model, ep, 1, 2, listOf(1))

    @Test
    fun missingModelLogsErrorAndReturnsBeforeDone() {
        SenseVoiceBench.run(config("no/such/model.onnx"))
        // Exactly one message is logged here, so a missing model stops before "done" is written.
        assertEquals(listOf("模型不存在: no/such/model.onnx"), benchLogs())
    }

    @Test
    fun unknownEpListsTheThreeAndEndsWithDone() {
        SenseVoiceBench.run(config(File("stubs/model.onnx").path, ep = "gpu"))
        val logs = benchLogs()
        assertTrue(logs.toString(), "未知 ep=gpu（可选 cpu / xnnpack / nnapi）" in logs)
        assertEquals("done", logs.last())
    }

    @Test
    fun failedLoadIsLoggedNotThrown() {
        // A non-model file makes loading throw an OrtException, which run logs instead of
        // propagating.
        SenseVoiceBench.run(config(File("stubs/make_model.py").path))
        val logs = benchLogs()
        assertTrue(logs.toString(), logs.any { it.startsWith("failed: OrtException") })
        assertEquals("done", logs.last())
    }

    @Test
    fun framesForSecondsFollowsTheLfrFormula() {
        assertEquals(166, SenseVoiceBench.framesForSeconds(10))
        assertEquals(83, SenseVoiceBench.framesForSeconds(5))
    }
}
