// Stand-in for React Native's bridge (com.facebook.react.bridge): the React context and JS maps.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactContext(base: Context) : ContextWrapper(base)

/**
 * React Native's WritableMap is an interface with typed put methods; here it is a HashMap that
 * takes any value.
 */
class WritableMap : HashMap<String, Any?>()

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
