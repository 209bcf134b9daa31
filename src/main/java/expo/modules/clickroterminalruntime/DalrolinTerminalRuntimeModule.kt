/*
 * Maps JavaScript's async calls, under the name DalrolinTerminalRuntime, onto the runtime flag,
 * the foreground service, the order alarm and the processing wake lock. Each call passes the
 * module's Context where one is needed. The module holds no state of its own.
 */
package expo.modules.clickroterminalruntime

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo-Modul, über das JavaScript die Terminal-Laufzeit steuert.
 */
class DalrolinTerminalRuntimeModule : Module() {

  /**
   * Read afresh on every call; a null React context throws here, and that rejects the promise.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context unavailable" }

  override fun definition() = ModuleDefinition {
    Name("DalrolinTerminalRuntime")

    AsyncFunction("setEnabled") { enabled: Boolean -> TerminalRuntimeState.setEnabled(context, enabled) }
    AsyncFunction("isEnabled") { TerminalRuntimeState.isEnabled(context) }
    AsyncFunction("start") { startBackgroundTask: Boolean -> DalrolinTerminalService.start(context, startBackgroundTask) }
    // Resolves with Context.stopService's Boolean, which is true only if a matching service was
    // running and is now stopped.
    AsyncFunction("stop") { context.stopService(Intent(context, DalrolinTerminalService::class.java)) }
    AsyncFunction("isRunning") { DalrolinTerminalService.isRunning }
    AsyncFunction("startOrderAlarm") { TerminalOrderAlarm.start(context) }
    AsyncFunction("stopOrderAlarm") { TerminalOrderAlarm.stop() }
    AsyncFunction("acquireProcessingWakeLock") { timeoutMs: Long -> TerminalProcessingWakeLock.acquire(context, timeoutMs) }
    AsyncFunction("releaseProcessingWakeLock") { TerminalProcessingWakeLock.release() }
  }
}
