package expo.modules.toonswitchvision.bubbles

import kotlin.math.sqrt

// Scale factor for the detector input: 1.0 unless the image, after capping its
// longer side at 4000 px, still has more than 2 million pixels.
fun detectorInputScale(
    width: Int,
    height: Int
): Double {
    require(width > 0 && height > 0)
    // Multiplying as Double avoids Int overflow on very large images.
    val pixels = width.toDouble() * height
    val dimensionScale = minOf(1.0, 4_000.0 / maxOf(width, height))
    return if (pixels * dimensionScale * dimensionScale > 2_000_000.0) {
        // Ignores the 4000 px cap; 2000x2000 returns about 0.707.
        sqrt(2_000_000.0 / pixels)
    } else {
        1.0
    }
}
