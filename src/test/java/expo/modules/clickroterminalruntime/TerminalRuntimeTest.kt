/*
 * Drives the terminal runtime module under Robolectric and checks what Android and React record.
 * That covers the started and stopped service, its foreground notification, headless tasks on the
 * React context, the MediaPlayers the order alarm makes and the latest wake lock. Services are
 * built by hand from the intent the module sent, because Robolectric only records a startService
 * call. Time moves only when the paused main looper is idled, so tests step the alarm and
 * wake-lock timers to the millisecond.
 */
package expo.modules.clickroterminalruntime

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Looper
import com.dalrolin.partner.MainApplication
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TerminalRuntimeTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val module = DalrolinTerminalRuntimeModule().apply { appContext = AppContext(app) }
  private val looper = shadowOf(Looper.getMainLooper())

  @After
  fun stopSingletons() {
    TerminalOrderAlarm.stop()
    TerminalProcessingWakeLock.release()
    looper.idle()
  }

  /** Android's part: builds the service that the module asked for and starts it, looper paused. */
  private fun startedService(intent: Intent? = shadowOf(app).nextStartedService): ServiceController<DalrolinTerminalService> =
    Robolectric.buildService(DalrolinTerminalService::class.java, intent).create()
      .also { it.get().onStartCommand(intent, 0, 1) }

  /**
   * Empty when React never came up, so a test can assert that no task ran even without a context.
   */
  private fun startedTasks() = app.reactHost.currentReactContext
    ?.let { context -> HeadlessJsTaskContext.getInstance(context).startedTasks.map { it.taskKey } }
    ?: emptyList()

  /** Lets MediaPlayer open the chime under Robolectric; gives each player created. */
  private fun chimePlayers(): List<MediaPlayer> {
    // Opening and closing the raw descriptor fails fast with NotFoundException if the chime
    // resource is missing.
    app.resources.openRawResourceFd(R.raw.dalrolin_new_order).close()
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.dalrolin_new_order}"),
      ShadowMediaPlayer.MediaInfo(580, 0),
    )
    val players = mutableListOf<MediaPlayer>()
    // The list fills as players are created later, in creation order, so read it only after
    // idling.
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    return players
  }

  @Test
  fun `runtime flag is off until JavaScript sets it`() {
    assertEquals(false, module.call("isEnabled").value)
    module.call("setEnabled", true)
    assertEquals(true, module.call("isEnabled").value)
    assertTrue(TerminalRuntimeState.isEnabled(app))
  }

  @Test
  fun `start runs the foreground service with its notification`() {
    // A launcher activity must exist so the test can check that the notification's content intent
    // points at it.
    val launcher = ComponentName(app, "com.dalrolin.partner.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    module.call("start", false)
    val service = shadowOf(startedService().get())
    val notification = service.lastForegroundNotification
    assertEquals(6201, service.lastForegroundNotificationId)
    assertEquals("dalrolin_terminal_runtime", notification.channelId)
    // The channel must be registered with NotificationManager, not just named on the notification.
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
    assertEquals("Dalrolin Terminal aktiv", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(launcher, shadowOf(notification.contentIntent).savedIntent.component)
    assertEquals(true, module.call("isRunning").value)
  }

  @Test
  fun `an enabled start brings React up and runs the headless task`() {
    module.call("setEnabled", true)
    module.call("start", true)
    startedService()
    looper.idle()
    assertEquals(listOf(DalrolinTerminalService.TASK_NAME), startedTasks())
  }

  @Test
  fun `a disabled runtime starts neither React nor the task`() {
    module.call("start", true)
    startedService()
    looper.idle()
    // No React context at all: without the flag the service never even starts React.
    assertNull(app.reactHost.currentReactContext)
  }

  @Test
  fun `a sticky restart starts the task, and only once`() {
    TerminalRuntimeState.setEnabled(app, true)
    // A null intent is how Android redelivers a sticky service. onStartCommand runs twice here,
    // with start ids 1 and 2, yet only one task is expected.
    startedService(null).get().onStartCommand(null, 0, 2)
    looper.idle()
    assertEquals(listOf(DalrolinTerminalService.TASK_NAME), startedTasks())
  }

  @Test
  fun `onTaskRemoved runs the task on a live React context`() {
    TerminalRuntimeState.setEnabled(app, true)
    app.reactHost.start()
    looper.idle()
    module.call("start", true)
    val service = startedService()
    looper.idle()
    // With React already up, the start adds no task; onTaskRemoved then starts one at once,
    // without idling, on the live context.
    assertEquals(emptyList<String>(), startedTasks())
    service.get().onTaskRemoved(null)
    assertEquals(listOf(DalrolinTerminalService.TASK_NAME), startedTasks())
  }

  @Test
  fun `an active task blocks another`() {
    TerminalRuntimeState.setEnabled(app, true)
    module.call("start", true)
    val service = startedService()
    looper.idle()
    // HeadlessJsTaskContext still counts the first task as active, so onTaskRemoved must not add a
    // second.
    service.get().onTaskRemoved(null)
    assertEquals(listOf(DalrolinTerminalService.TASK_NAME), startedTasks())
  }

  @Test
  fun `stop destroys the service and ends what it holds`() {
    val players = chimePlayers()
    module.call("setEnabled", true)
    module.call("startOrderAlarm")
    module.call("acquireProcessingWakeLock", 60_000.0)
    looper.idle()
    module.call("start", true)
    val service = startedService()
    module.call("stop")
    assertEquals(DalrolinTerminalService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service.destroy()
    // React comes up during these 5 s, yet the destroyed service starts no task, and the alarm
    // player and the wake lock end up released.
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(false, module.call("isRunning").value)
    assertNotNull(app.reactHost.currentReactContext)
    assertEquals(emptyList<String>(), startedTasks())
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
  }

  @Test
  fun `the order alarm chimes every 2500 ms until stopped`() {
    val players = chimePlayers()
    module.call("startOrderAlarm")
    looper.idle()
    assertTrue(players.single().isPlaying)
    // The first chime plays at 0 ms. At 2499 ms no second player exists; at 2500 ms one does, and
    // the first has ended.
    looper.idleFor(Duration.ofMillis(2499))
    assertEquals(1, players.size)
    looper.idleFor(Duration.ofMillis(1))
    assertEquals(2, players.size)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[0]).state)
    module.call("stopOrderAlarm")
    // After the stop, 5 s pass with no new player, and the last one has ended.
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(2, players.size)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
  }

  @Test
  fun `the processing wake lock is clamped to 1 to 120 s and replaced by a new acquire`() {
    // 500 ms is raised to the 1 s floor, so the lock still holds at 999 ms. 300000 ms is cut to
    // 120000, so the lock is held at 120 s and gone 1 ms later.
    module.call("acquireProcessingWakeLock", 500.0)
    val short = ShadowPowerManager.getLatestWakeLock()
    assertEquals("com.dalrolin.partner:terminal-processing", shadowOf(short).tag)
    looper.idleFor(Duration.ofMillis(999))
    assertTrue(short.isHeld)
    module.call("acquireProcessingWakeLock", 300_000.0)
    val long = ShadowPowerManager.getLatestWakeLock()
    // A new acquire releases the previous lock at once.
    assertFalse(short.isHeld)
    looper.idleFor(Duration.ofMillis(120_000))
    assertTrue(long.isHeld)
    looper.idleFor(Duration.ofMillis(1))
    assertFalse(long.isHeld)
  }
}
