// Stand-in for the PP-OCR SDK's OpenCV loader: it loads org.openpnp:opencv's desktop natives once.
package com.paddle.ocr.util

import android.content.Context

object OpenCVUtils {
  private val loaded by lazy { runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess }

  fun init(context: Context): Boolean = loaded
}
