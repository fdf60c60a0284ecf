// Stand-in for the PP-OCR Android SDK, which no registry serves. It reads no model files (so no
// model assets ship) and hands recognition to Debian's tesseract-ocr with its English data: the
// tesseract command's TSV output gives each text line's box and its words.
package com.paddle.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaddleOCRConfig(val boxThreshold: Float)

class EngineConfig(val threads: Int)

/** A recognized text line: its text, its confidence (0..1) and its four corners in pixels. */
class OcrLine(val text: String, val confidence: Float, val box: List<Point>)

class PaddleOCR private constructor(
  private val directory: File,
  private val config: PaddleOCRConfig,
  private val engine: EngineConfig,
) {
  @Volatile private var released = false

  suspend fun recognize(bitmap: Bitmap): List<OcrLine> = withContext(Dispatchers.IO) {
    check(!released) { "OCR_ENGINE_RELEASED" }
    val image = File(directory, "paddle-ocr-${UUID.randomUUID()}.png")
    try {
      image.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
      val process = ProcessBuilder(
        "tesseract", image.path, "stdout", "-l", "eng", "--psm", "11", "tsv",
      ).apply { environment()["OMP_THREAD_LIMIT"] = engine.threads.toString() }.start()
      val output = process.inputStream.bufferedReader().readText()
      check(process.waitFor() == 0) { "OCR_ENGINE_FAILED: " + process.errorStream.bufferedReader().readText() }
      parse(output).filter { it.confidence >= config.boxThreshold }
    } finally {
      image.delete()
    }
  }

  suspend fun release() {
    released = true
  }

  private fun parse(tsv: String): List<OcrLine> {
    // Columns: level page block paragraph line word left top width height confidence text.
    val lines = linkedMapOf<String, MutableList<List<String>>>()
    val boxes = mutableMapOf<String, IntArray>()
    tsv.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }.forEach { row ->
      val key = row.subList(1, 5).joinToString("/")
      val box = IntArray(4) { row[6 + it].toInt() }
      when (row[0]) {
        "4" -> boxes[key] = box
        "5" -> if (row[11].isNotBlank()) lines.getOrPut(key) { mutableListOf() } += row
      }
    }
    return lines.mapNotNull { (key, words) ->
      val (left, top, width, height) = boxes[key] ?: return@mapNotNull null
      OcrLine(
        words.joinToString(" ") { it[11].trim() },
        (words.map { it[10].toFloat() }.average() / 100).toFloat(),
        listOf(
          Point(left, top),
          Point(left + width, top),
          Point(left + width, top + height),
          Point(left, top + height),
        ),
      )
    }
  }

  companion object {
    fun create(
      context: Context,
      config: PaddleOCRConfig,
      engine: EngineConfig,
      detectionModel: String,
      recognitionModel: String,
      recognitionConfig: String,
    ): PaddleOCR = PaddleOCR(context.cacheDir, config, engine)
  }
}
