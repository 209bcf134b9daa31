// Stand-in for Expo modules core (expo.modules.kotlin), which is not served as a jar: the app
// context that the host hands a module, and the promise that an async function settles.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

class Promise {
  var value: Any? = null
    private set
  var error: Throwable? = null
    private set

  /** Kotlin's Unit reaches JavaScript as null. */
  fun resolve(value: Any?) {
    this.value = value.takeUnless { it is Unit }
  }

  fun reject(error: Throwable) {
    this.error = error
  }
}
