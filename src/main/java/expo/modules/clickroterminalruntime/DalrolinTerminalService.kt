/*
 * Runs a foreground service that keeps an ongoing low-importance notification and uses it to
 * launch a React Native headless JS task. Callers use start(), which puts a flag into the intent.
 * onStartCommand starts the task only when that flag is set or when the system restarts the sticky
 * service with a null intent, and onTaskRemoved retries and accepts an already running React
 * context. startHeadlessTask checks a per-instance flag and the persisted enabled state in
 * TerminalRuntimeState, then either waits for React to initialize through a listener or invokes
 * the task at once. onDestroy detaches any pending listener and releases the shared wake lock and
 * order alarm.
 */
package expo.modules.clickroterminalruntime

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

class DalrolinTerminalService : Service() {
  /**
   * Once true, later start commands skip the task until onTaskRemoved resets it; a new service
   * instance starts with false.
   */
  private var headlessTaskStarted = false
  /**
   * Kept so onDestroy can detach a listener whose React context never arrived.
   */
  private var reactListener: ReactInstanceEventListener? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    ensureChannel()
    // Called again in onStartCommand so each start through startForegroundService posts the
    // foreground notification; the same NOTIFICATION_ID replaces the existing notification rather
    // than adding one.
    startForeground(NOTIFICATION_ID, notification())
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForeground(NOTIFICATION_ID, notification())
    // A null intent means the system restarted the sticky service.
    if (intent == null || intent.getBooleanExtra(EXTRA_BACKGROUND_TASK, false)) {
      // Passing false means that if React is already running, no task is started from here,
      // although headlessTaskStarted is still set.
      startHeadlessTask(allowExistingReactContext = false)
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Resetting the flag lets the task start again after the app's task is removed; an existing
    // context is accepted because React may still be alive in this process.
    headlessTaskStarted = false
    startHeadlessTask(allowExistingReactContext = true)
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    running = false
    val reactApplication = application as? ReactApplication
    val listener = reactListener
    if (listener != null && reactApplication != null) {
      reactApplication.reactHost?.removeReactInstanceEventListener(listener)
    }
    reactListener = null
    TerminalProcessingWakeLock.release()
    TerminalOrderAlarm.stop()
    super.onDestroy()
  }

  private fun startHeadlessTask(allowExistingReactContext: Boolean) {
    // When the runtime is disabled, the method returns before setting the flag, so a later call
    // can still start the task once it is enabled.
    if (headlessTaskStarted || !TerminalRuntimeState.isEnabled(this)) return
    headlessTaskStarted = true

    // The cast throws if the application is not a ReactApplication, and a null host throws
    // IllegalStateException.
    val reactHost = (application as ReactApplication).reactHost
      ?: throw IllegalStateException("ReactHost is unavailable")
    val reactContext = reactHost.currentReactContext
    if (reactContext == null) {
      // Start React and run the task once its context is ready.
      val listener = object : ReactInstanceEventListener {
        override fun onReactContextInitialized(context: ReactContext) {
          // The listener removes itself on its first callback, so it starts the task once at most.
          reactHost.removeReactInstanceEventListener(this)
          reactListener = null
          invokeTask(context)
        }
      }
      reactListener = listener
      reactHost.addReactInstanceEventListener(listener)
      reactHost.start()
    } else if (allowExistingReactContext) {
      invokeTask(reactContext)
    }
  }

  private fun invokeTask(reactContext: ReactContext) {
    val taskContext = HeadlessJsTaskContext.getInstance(reactContext)
    // An active headless task means one is already running, so no second one is queued.
    if (taskContext.hasActiveTasks()) return
    // The config passes an empty argument map, a timeout of 0 and true, which lets the task run
    // while the app is in the foreground.
    taskContext.startTask(
      HeadlessJsTaskConfig(
        TASK_NAME,
        Arguments.createMap(),
        0,
        true
      )
    )
  }

  private fun ensureChannel() {
    // Notification channels exist only from Android O; older versions use the channel-less builder
    // below.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Dalrolin Terminal",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Hält Bestellempfang und automatischen Bondruck aktiv."
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }

  private fun notification(): Notification {
    // The launch intent can be null, and then the notification has no tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        this,
        0,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder
      .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle("Dalrolin Terminal aktiv")
      .setContentText("Bestellempfang und automatischer Bondruck sind bereit.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setContentIntent(pendingIntent)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "dalrolin_terminal_runtime"
    private const val NOTIFICATION_ID = 6201
    private const val EXTRA_BACKGROUND_TASK = "startBackgroundTask"
    const val TASK_NAME = "DalrolinTerminalBackground"

    /**
     * Volatile because isRunning may be read from threads other than the one running the lifecycle
     * callbacks.
     */
    @Volatile
    private var running = false

    val isRunning: Boolean
      get() = running

    /**
     * The extra decides whether onStartCommand launches the headless task; on O and later the
     * service must then call startForeground, which onStartCommand does.
     */
    fun start(context: Context, startBackgroundTask: Boolean) {
      val intent = Intent(context, DalrolinTerminalService::class.java).apply {
        putExtra(EXTRA_BACKGROUND_TASK, startBackgroundTask)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }
  }
}
