/*
 * Benchmarks on-device ONNX Runtime inference of a speech model and reports everything through
 * logcat. run builds one session with the chosen execution provider and thread count, then hands
 * that session to runCase once per requested duration. runCase builds synthetic input tensors
 * sized by the frame formula, does one warmup run that logs the output shape, then times repeated
 * runs and logs their median, minimum, RTF and native heap. Failures are logged rather than
 * thrown, and the session and options are closed only after every case has run.
 */
package com.ralnotec.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.os.Debug
import android.util.Log
import java.io.File
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.Arrays
import java.util.Locale

/**
 * SenseVoice 模型端侧推理基准测试；日志打印到 tag `JxaiBench`。
 *
 * 按给定 [Config] 加载一次模型，对每个时长做 warmup + 重复推理计时，
 * 输出加载耗时、中位/最小耗时、RTF 与 nativeHeap。
 */
object SenseVoiceBench {
    const val TAG = "JxaiBench"

    /** 特征帧率（帧/秒）。 */
    private const val FRAME_RATE_HZ = 100

    /**
     * Width of every frame in the x tensor, which is shaped [1, T, 560].
     */
    private const val FEATURE_DIM = 560

    /** 一次基准测试的配置。 */
    data class Config(
        val modelPath: String,
        /** execution provider：cpu / xnnpack / nnapi */
        val ep: String,
        val threads: Int,
        val repeats: Int,
        /** 要测试的音频时长（秒）列表 */
        val seconds: List<Int>,
    )

    /**
     * 跑单个配置：加载一次模型，对 [Config.seconds] 中每个时长各测一次。
     */
    fun run(config: Config) {
        val modelFile = File(config.modelPath)
        // Returns before the ORT environment or any options exist, so nothing needs closing.
        if (!modelFile.isFile) {
            Log.e(TAG, "模型不存在: ${config.modelPath}")
            return
        }
        val env = OrtEnvironment.getEnvironment().apply { setTelemetry(false) }
        Log.i(
            TAG,
            "start ort=${env.version} ep=${config.ep} threads=${config.threads} repeats=${config.repeats} model=${modelFile.length() / (1 shl 20)}MiB providers=${OrtEnvironment.getAvailableProviders().joinToString(",") { it.name }}",
        )

        val opts = OrtSession.SessionOptions()
        var session: OrtSession? = null
        try {
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            // The unknown-provider return happens inside try, so finally still closes opts and
            // logs done, while session is still null.
            when (config.ep) {
                "xnnpack" -> opts.addXnnpack(mapOf("intra_op_num_threads" to config.threads.toString()))
                "cpu" -> opts.setIntraOpNumThreads(config.threads)
                "nnapi" -> opts.addNnapi()
                else -> {
                    Log.e(TAG, "未知 ep=${config.ep}（可选 cpu / xnnpack / nnapi）")
                    return
                }
            }

            // The load time covers only createSession, which includes graph optimization at
            // ALL_OPT.
            val loadT = System.nanoTime()
            session = env.createSession(config.modelPath, opts)
            val loadMs = ms(loadT)
            Log.i(
                TAG,
                "loaded in ${loadMs}ms nativeHeap=${Debug.getNativeHeapAllocatedSize() / (1 shl 20)}MiB inputs=${session.inputNames.joinToString(",")}",
            )

            // runCase catches its own failures, so one failing duration does not stop the later
            // ones; this catch mostly sees load errors.
            for (sec in config.seconds) runCase(session, config, sec)
        } catch (t: Throwable) {
            Log.e(TAG, "failed: ${t.javaClass.simpleName}: ${t.message}", t)
        } finally {
            runCatching { session?.close() }
            runCatching { opts.close() }
            Log.i(TAG, "done")
        }
    }

    /** 单个音频时长的推理计时：构建张量 / warmup / 重复推理。 */
    private fun runCase(session: OrtSession, config: Config, seconds: Int) {
        // e.g. 10 s gives (1000 - 7) / 6 = 165, plus 1, so T = 166 frames.
        val t = framesForSeconds(seconds)
        // 确定性伪特征：值在 [-0.5, 0.5) 内循环变化
        // For example, i = 27 gives 999, so 0.499, and i = 28 gives 1036 % 1000 = 36, so -0.464.
        val feat = FloatArray(t * FEATURE_DIM) { i -> ((i * 37) % 1000) / 1000f - 0.5f }
        val x = FloatBuffer.wrap(feat)

        // x_length = 帧数，language = 0，text_norm = 1
        val xLen = IntBuffer.wrap(intArrayOf(t))
        val language = IntBuffer.wrap(intArrayOf(0))
        val textNorm = IntBuffer.wrap(intArrayOf(1))

        // Holds only the timed repeats; the warmup run is never added.
        val runNs = ArrayList<Long>(config.repeats)
        try {
            // The tensors are built once and the same inputs map is reused for every run; the map
            // keys must match the model's input names.
            OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), x, longArrayOf(1, t.toLong(), FEATURE_DIM.toLong())).use { xT ->
                OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), xLen, longArrayOf(1)).use { xLenT ->
                    OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), language, longArrayOf(1)).use { langT ->
                        OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), textNorm, longArrayOf(1)).use { normT ->
                            val inputs = mapOf("x" to xT, "x_length" to xLenT, "language" to langT, "text_norm" to normT)
                            // warmup：先跑 1 次，单独记录耗时与输出形状
                            val warmupT = System.nanoTime()
                            session.run(inputs).use { r ->
                                val warmupMs = ms(warmupT)
                                // Logs the shape of the first output only.
                                Log.i(TAG, "case sec=$seconds T=$t warmup=${warmupMs}ms out=${Arrays.toString((r[0] as OnnxTensor).info.shape)}")
                            }
                            for (i in 0 until config.repeats) {
                                val runT = System.nanoTime()
                                // The result is closed right away so outputs don't pile up in
                                // native memory; the timed span includes that close.
                                session.run(inputs).use { }
                                runNs.add(System.nanoTime() - runT)
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "case sec=$seconds failed: ${t.javaClass.simpleName}: ${t.message}")
            // Returns without statistics, so a failed case logs no median or RTF.
            return
        }

        // 取中位数（偶数个时取上中位）
        val sorted = runNs.sorted()
        // Index size / 2 gives the upper median, e.g. 4 sorted runs pick the third.
        val medianNs = sorted[sorted.size / 2].toDouble()
        val minMs = sorted.first() / 1e6
        // RTF is median seconds over audio seconds, e.g. 250 ms for 10 s gives 0.0250.
        Log.i(
            TAG,
            "case sec=$seconds T=$t runs=${runNs.joinToString(",") { "%.1f".format(Locale.US, it / 1e6) }}ms median=${"%.1f".format(Locale.US, medianNs / 1e6)}ms min=${"%.1f".format(Locale.US, minMs)}ms RTF=${"%.4f".format(Locale.US, medianNs / 1e9 / seconds)} nativeHeap=${Debug.getNativeHeapAllocatedSize() / (1 shl 20)}MiB",
        )
    }

    /**
     * Integer division truncates, so 1.9 ms is reported as 1.
     */
    private fun ms(t0: Long): Long = (System.nanoTime() - t0) / 1_000_000L

    /** `seconds` ↔ LFR 输出帧数 T（公式 `1 + (sec*100 - 7)/6`） */
    fun framesForSeconds(seconds: Int): Int = 1 + (seconds * FRAME_RATE_HZ - 7) / 6
}
