/*
 * Helpers for the vision tests. drawPage paints a 600 by 800 comic page into a PNG in the cache
 * directory and returns its file URI, and readPng decodes such a URI back into a Bitmap.
 */
package daldatia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import java.io.File

/** Draws a comic page: white balloons with black outlines and dark text, on a given background. */
fun drawPage(
  context: Context,
  name: String,
  balloons: List<Pair<FloatArray, List<String>>>,
  background: Int = Color.WHITE,
  loose: List<Pair<Float, String>> = emptyList(),
): String {
  val bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  canvas.drawColor(background)
  val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    typeface = Typeface.createFromAsset(context.assets, "fonts/LXGWMarkerGothic-Regular.ttf")
    textSize = 32f
    textAlign = Paint.Align.CENTER
  }
  val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
  val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
  balloons.forEach { (oval, lines) ->
    canvas.drawOval(oval[0], oval[1], oval[2], oval[3], fill)
    canvas.drawOval(oval[0], oval[1], oval[2], oval[3], outline)
    // For the oval 60..340 with two lines, top is 200 - 38 + 30 = 192, so the baselines fall at
    // 192 and 230, 38 pixels apart.
    val top = (oval[1] + oval[3]) / 2 - lines.size * 19f + 30f
    lines.forEachIndexed { index, line -> canvas.drawText(line, (oval[0] + oval[2]) / 2, top + index * 38f, text) }
  }
  loose.forEach { (y, line) -> canvas.drawText(line, 300f, y, text) }
  val file = File(context.cacheDir, name)
  // PNG is lossless and ignores the quality value, so pixel checks see exactly what was drawn.
  file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  return Uri.fromFile(file).toString()
}

fun readPng(uri: String): Bitmap = android.graphics.BitmapFactory.decodeFile(Uri.parse(uri).path)
