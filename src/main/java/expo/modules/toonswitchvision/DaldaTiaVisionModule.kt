package expo.modules.toonswitchvision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie

import java.io.File

// Doubles the sample size until the downsampled image fits within the pixel budget.
fun imageSampleSize(width: Int, height: Int): Int {
  require(width > 0 && height > 0)
  var sampleSize = 1
  // Rounded-up Long sides avoid overflow, e.g. 8000x6000 returns 2, giving 4000x3000.
  while (((width + sampleSize.toLong() - 1L) / sampleSize) * ((height + sampleSize.toLong() - 1L) / sampleSize) >
      12000000L
  ) {
    sampleSize *= 2
  }
  return sampleSize
}

fun decodeGifTerminalFrame(file: File): Bitmap? {
  val movie = Movie.decodeFile(file.path) ?: return null
  if (movie.duration() <= 0) return null
  // Throws on an empty frame or one over the 12000000-pixel budget.
  require(movie.width() * movie.height().toLong() in 1L..12000000L)
  return Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888).apply {
    try {
      // The last millisecond selects the final frame.
      movie.setTime(movie.duration() - 1)
      movie.draw(Canvas(this), 0f, 0f)
      // Zero is Bitmap.DENSITY_NONE, so drawing applies no density scaling.
      density = 0
    } catch (error: Throwable) {
      // Frees the pixels before rethrowing, since no bitmap is returned.
      recycle()
      throw error
    }
  }
}
