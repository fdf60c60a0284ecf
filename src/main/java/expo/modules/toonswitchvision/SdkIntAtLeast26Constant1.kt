/*
 * Reports as a boxed Boolean whether the device runs Android API level 26 or higher.
 */
package expo.modules.toonswitchvision

import android.os.Build

import kotlin.jvm.functions.Function0

class SdkIntAtLeast26Constant1 : Function0<Any?> {
  override fun invoke(): Any {
    return Build.VERSION.SDK_INT >= 26
  }
}
