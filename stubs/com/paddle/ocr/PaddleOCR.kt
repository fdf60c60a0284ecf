// Stand-in for the PP-OCR Android SDK, which no registry serves. It reads no model files (so no
// model assets ship) and hands recognition to Debian's tesseract-ocr with its English data: the
// tesseract command's TSV output gives each text line's box and its words. Tesseract skips text
// enclosed by a balloon's outline, so the page is binarized and large thin strokes are dropped first, as PP-OCR's detector
// would look past them.
package com.paddle.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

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
      val rgba = Mat()
      val gray = Mat()
      val ink = Mat()
      val labels = Mat()
      val stats = Mat()
      try {
        Utils.bitmapToMat(bitmap, rgba)
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.threshold(gray, ink, 0.0, 255.0, Imgproc.THRESH_BINARY_INV or Imgproc.THRESH_OTSU)
        val count = Imgproc.connectedComponentsWithStats(ink, labels, stats, Mat(), 8, CvType.CV_32S)
        for (label in 1 until count) {
          val width = stats.get(label, Imgproc.CC_STAT_WIDTH)[0]
          val height = stats.get(label, Imgproc.CC_STAT_HEIGHT)[0]
          val area = stats.get(label, Imgproc.CC_STAT_AREA)[0]
          if ((width > gray.cols() / 4.0 || height > gray.rows() / 6.0) && area < width * height * 0.1) {
            Core.compare(labels, Scalar(label.toDouble()), gray, Core.CMP_EQ)
            ink.setTo(Scalar(0.0), gray)
          }
        }
        // Tesseract reads the remaining ink as black on white.
        Core.bitwise_not(ink, ink)
        check(Imgcodecs.imwrite(image.path, ink))
      } finally {
        listOf(rgba, gray, ink, labels, stats).forEach(Mat::release)
      }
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
