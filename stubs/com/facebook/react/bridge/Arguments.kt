// Stand-in for React Native's Arguments and WritableMap; the real maps live in its native code.
package com.facebook.react.bridge

interface WritableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)

  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  fun createMap(): WritableMap = object : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putString(key: String, value: String?) {
      values[key] = value
    }

    override fun putBoolean(key: String, value: Boolean) {
      values[key] = value
    }

    override fun toHashMap() = HashMap(values)

    override fun toString() = values.toString()
  }
}
