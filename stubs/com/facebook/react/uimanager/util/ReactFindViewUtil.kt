// Stand-in for React Native's ReactFindViewUtil: the native id of a view is its tag here.
package com.facebook.react.uimanager.util

import android.view.View
import android.view.ViewGroup

object ReactFindViewUtil {
  fun findView(root: View, nativeId: String): View? {
    if (root.tag == nativeId) return root
    if (root is ViewGroup) {
      for (index in 0 until root.childCount) findView(root.getChildAt(index), nativeId)?.let { return it }
    }
    return null
  }
}
