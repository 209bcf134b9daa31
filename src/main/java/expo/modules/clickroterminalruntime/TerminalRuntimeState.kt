/*
 * Stores one enabled flag in private SharedPreferences; it reads false until it is first set. The
 * service reads it to decide whether to start the headless task.
 */
package expo.modules.clickroterminalruntime

import android.content.Context

object TerminalRuntimeState {
  private const val PREFS = "dalrolin_terminal_runtime"
  private const val ENABLED = "enabled"

  fun setEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(ENABLED, enabled)
      .apply()
  }

  fun isEnabled(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(ENABLED, false)
}
