// Stand-in for OpenCV's Android Utils, whose Android natives can't load here: it converts between
// an ARGB_8888 Bitmap and an RGBA (CV_8UC4) Mat through the bitmap's pixels.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
  fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val bytes = ByteArray(pixels.size * 4)
    pixels.forEachIndexed { index, color ->
      bytes[index * 4] = (color shr 16).toByte()
      bytes[index * 4 + 1] = (color shr 8).toByte()
      bytes[index * 4 + 2] = color.toByte()
      bytes[index * 4 + 3] = (color ushr 24).toByte()
    }
    mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
    mat.put(0, 0, bytes)
  }

  fun matToBitmap(mat: Mat, bitmap: Bitmap) {
    require(mat.type() == CvType.CV_8UC4 && mat.cols() == bitmap.width && mat.rows() == bitmap.height)
    val bytes = ByteArray(mat.cols() * mat.rows() * 4)
    mat.get(0, 0, bytes)
    val pixels = IntArray(bytes.size / 4) { index ->
      fun channel(offset: Int) = bytes[index * 4 + offset].toInt() and 255
      (channel(3) shl 24) or (channel(0) shl 16) or (channel(1) shl 8) or channel(2)
    }
    bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
  }
}
