/*
 * Creates the React host lazily, on the first read of reactHost, bound to this application.
 */
package com.dalrolin.partner

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy { ReactHost(this) }
}
