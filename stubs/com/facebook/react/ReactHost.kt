// Stand-in for React Native's host (com.facebook.react): the JS runtime needs native libraries and
// can't run on the JVM, so start() only creates a React context on the main looper and tells the
// listeners.
package com.facebook.react

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.CopyOnWriteArrayList

interface ReactApplication {
  val reactHost: ReactHost?
}

interface ReactInstanceEventListener {
  fun onReactContextInitialized(context: ReactContext)
}

class ReactHost(private val context: Context) {
  private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()

  @Volatile
  var currentReactContext: ReactContext? = null
    private set

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  /**
   * Unlike React Native's start, which returns a task to wait on, this returns nothing, so callers
   * learn of the context only through listeners.
   */
  fun start() {
    Handler(Looper.getMainLooper()).post {
      if (currentReactContext == null) {
        val reactContext = ReactContext(context)
        currentReactContext = reactContext
        listeners.forEach { it.onReactContextInitialized(reactContext) }
      }
    }
  }
}
