/*
 * Launches MainActivity through Robolectric with explicit extras, then polls the captured log
 * until the background bench logs "done", and checks the warmup and timing lines for each
 * requested duration. benchLogs is also used by the other test class and returns the messages
 * logged under the bench's tag.
 */
package com.ralnotec.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startBenchesEachDurationFromExtras() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("model", File("stubs/model.onnx").absolutePath)
            .putExtra("ep", "cpu")
            .putExtra("threads", 2)
            .putExtra("repeats", 4)
            .putExtra("seconds", "5,10")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("Jxai", activity.getString(R.string.app_name))

        val deadline = System.currentTimeMillis() + 60_000
        // The bench runs on its own thread, so the test polls every 50 ms for up to 60 s instead
        // of asserting at once.
        while ("done" !in benchLogs() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val logs = benchLogs()
        assertEquals("done", logs.last())
        for ((sec, t) in listOf(5 to 83, 10 to 166)) {
            assertTrue(logs.toString(), logs.any { it.startsWith("case sec=$sec T=$t warmup=") && it.endsWith("out=[1, $t, 4]") })
            val stats = logs.single { it.startsWith("case sec=$sec T=$t runs=") }
            val runs = Regex("runs=([^m]+)ms").find(stats)!!.groupValues[1].split(",")
            assertEquals(4, runs.size)
            // With four runs the sorted list has two middle values, and index 2 picks the upper
            // one: runs 10, 12, 14, 16 give 14, which must appear as the logged median.
            val upperMedian = runs.sortedBy { it.toDouble() }[2]
            assertTrue(stats, stats.contains(" median=${upperMedian}ms "))
        }
    }
}

fun benchLogs(): List<String> = ShadowLog.getLogsForTag(SenseVoiceBench.TAG).map { it.msg }
