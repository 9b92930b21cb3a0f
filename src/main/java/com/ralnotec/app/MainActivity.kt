/*
 * Reads benchmark settings from the launching intent's extras, falling back to defaults, and hands
 * them to SenseVoiceBench.run on a new thread.
 */
package com.ralnotec.app

import android.app.Activity
import android.os.Bundle
import java.io.File

/** 启动入口：从 intent extras 构建 [SenseVoiceBench.Config]，在后台线程跑基准测试。 */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seconds arrive as a comma list such as "5, 10" and each entry is trimmed; a non-integer
        // entry makes toInt throw inside onCreate.
        val config = SenseVoiceBench.Config(
            modelPath = intent.getStringExtra("model") ?: File(getExternalFilesDir(null), "model.onnx").path,
            ep = intent.getStringExtra("ep") ?: "cpu",
            threads = intent.getIntExtra("threads", 4),
            repeats = intent.getIntExtra("repeats", 5),
            seconds = (intent.getStringExtra("seconds") ?: "5,10,30").split(",").map { it.trim().toInt() },
        )
        Thread { SenseVoiceBench.run(config) }.start()
    }
}
