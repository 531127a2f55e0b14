/*
 * Times a Concentus Opus encoder on a generated sine tone. bench builds 10 s of 16 kHz mono PCM
 * and warms the encoder on its first 100 frames. It then times the encoding of every 20 ms frame
 * and returns one summary line with the mean and worst encode time, average packet size and
 * bitrate; run does this at complexity 0.
 */
package com.zenmelin.driver.voicelab

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import kotlin.math.sin

/**
 * Microbench of the Opus encoder: encodes a 10 s synthetic 16 kHz mono tone
 * in 20 ms frames and reports per-frame timing and output size.
 */
object EncodeBench {
  const val TAG = "EncodeBench"

  fun run(): String = bench(0)

  fun bench(complexity: Int): String {
    val sampleRate = 16000
    val frameMs = 20
    // 16000 × 20 / 1000 = 320 samples per frame, so 10 s gives 160000 samples and 500 frames.
    val frameSize = sampleRate * frameMs / 1000
    val durationMs = 10_000
    val totalFrames = durationMs / frameMs
    val maxPacketBytes = 275

    val pcm = ShortArray(sampleRate * durationMs / 1000) { i ->
      (sin(i / 20.0) * 8000).toInt().toShort()
    }
    val encoder =
      OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        setBitrate(14_000)
        setComplexity(complexity)
      }
    val packet = ByteArray(maxPacketBytes)

    // Warmup: encode the first 100 frames untimed.
    var warmupOffset = 0
    var warmupFrames = 0
    // The timed loop below reuses this already-warmed encoder but starts again from sample 0.
    while (warmupOffset + frameSize <= pcm.size && warmupFrames < 100) {
      encoder.encode(pcm, warmupOffset, frameSize, packet, 0, maxPacketBytes)
      warmupOffset += frameSize
      warmupFrames++
    }

    var measuredFrames = 0
    var worstNs = 0L
    var totalNs = 0L
    var totalBytes = 0
    var offset = 0
    while (offset + frameSize <= pcm.size && measuredFrames < totalFrames) {
      val start = System.nanoTime()
      val len = encoder.encode(pcm, offset, frameSize, packet, 0, maxPacketBytes)
      val elapsed = System.nanoTime() - start
      totalNs += elapsed
      if (elapsed > worstNs) worstNs = elapsed
      totalBytes += len
      measuredFrames++
      offset += frameSize
    }

    val meanMs = totalNs / 1_000_000.0 / measuredFrames
    val worstMs = worstNs / 1_000_000.0
    // Integer division truncates the average packet size to whole bytes.
    val bytesPerFrame = totalBytes / measuredFrames
    // Bytes × 8 is bits, and bits per millisecond equals kbit/s: 17500 B over 10000 ms gives 14
    // kbps, truncated.
    val kbps = totalBytes * 8 / durationMs
    return "Opus c=$complexity: $measuredFrames frames, mean ${"%.2f".format(meanMs)} ms/frame, " +
        "max ${"%.2f".format(worstMs)} ms, $bytesPerFrame B/frame (~$kbps kbps) — budget 10 ms"
  }
}
