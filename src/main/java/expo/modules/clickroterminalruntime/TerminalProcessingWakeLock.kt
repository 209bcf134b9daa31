/*
 * Holds at most one partial wake lock. acquire drops any previous lock and then takes a new one
 * whose timeout is clamped, so the CPU stays awake for 1 to 120 seconds at most.
 */
package expo.modules.clickroterminalruntime

import android.content.Context
import android.os.PowerManager

object TerminalProcessingWakeLock {
  private var lock: PowerManager.WakeLock? = null

  @Synchronized
  fun acquire(context: Context, requestedTimeoutMs: Long) {
    release()
    // For example, 500 becomes 1000 and 300000 becomes 120000.
    val timeoutMs = requestedTimeoutMs.coerceIn(1_000, 120_000)
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val nextLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "${context.packageName}:terminal-processing"
    )
    // Without reference counting, one release() frees the lock no matter how often it was
    // acquired.
    nextLock.setReferenceCounted(false)
    nextLock.acquire(timeoutMs)
    lock = nextLock
  }

  @Synchronized
  fun release() {
    // The isHeld check skips a lock that already expired through its timeout.
    lock?.takeIf { it.isHeld }?.let { active ->
      runCatching { active.release() }
    }
    lock = null
  }
}
