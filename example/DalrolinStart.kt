// The start: does the hosts' part for the app's native side and prints what it gives. Android is
// Robolectric here, with the app's own manifest, resources and MainApplication; Expo and React
// Native are the stand-ins in stubs/. Run it with `mvn -B -Pstart test`.
package com.dalrolin.partner

import android.app.Notification
import android.os.Looper
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.sunmi.printerx.PrinterSdk
import expo.modules.clickroprinter.DalrolinSunmiPrinterModule
import expo.modules.clickroterminalruntime.DalrolinTerminalRuntimeModule
import expo.modules.clickroterminalruntime.DalrolinTerminalService
import expo.modules.clickroterminalruntime.R
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DalrolinStart {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Work posted to the main thread runs only when this looper is idled, so each step below idles
   * it before reading what that work produced.
   */
  private val looper = shadowOf(Looper.getMainLooper())

  /** Expo's part: runs an async function as JavaScript does and prints what its promise gives. */
  private fun Module.js(function: String, vararg args: Any?) {
    val promise = call(function, *args)
    println("$name.$function(${args.joinToString()}) -> ${promise.error ?: promise.value}")
    // The promise is settled by the time call returns, so this idle is only for work the function
    // posted to the main looper.
    looper.idle()
  }

  @Test
  fun start() {
    // Android's part for the chime: the device can play the raw resource.
    val chime = "android.resource://${app.packageName}/${R.raw.dalrolin_new_order}"
    // MediaInfo(580, 0) gives the chime URI a 580 ms duration and no preparation delay, so a
    // player can open and start it at once.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), ShadowMediaPlayer.MediaInfo(580, 0))
    var chimes = 0
    // Each MediaPlayer created counts as one chime, so the count printed later is the number of
    // players the alarm made.
    ShadowMediaPlayer.setCreateListener { _, _ -> chimes++ }

    val printer = DalrolinSunmiPrinterModule().apply { appContext = AppContext(app) }
    printer.js("isAvailable")
    printer.js("getServiceVersion")
    printer.js("getPrinterStatus")
    printer.js("printDalrolinTestLine")
    // Numbers are Doubles, as JavaScript sends them; by the printer test's expectations the size
    // 28.0 prints as 28, the divider gets height 1 and a feed ends the receipt.
    printer.js(
      "printReceipt",
      listOf(
        mapOf("type" to "text", "text" to "Dalrolin Bestellung 42", "align" to "center", "bold" to true),
        mapOf("type" to "text", "text" to "1x Margherita      9,50"),
        mapOf("type" to "text", "text" to "2x Cola            5,00"),
        mapOf("type" to "divider", "style" to "dotted"),
        mapOf("type" to "text", "text" to "Summe 14,50", "align" to "right", "size" to 28.0),
      ),
    )
    printer.js("printRaw", listOf(27.0, 64.0, 72.0, 105.0, 10.0))
    // The printer keeps every line printed in this run, in order; with no device printer nothing
    // is listed.
    PrinterSdk.getInstance().devicePrinter?.printed?.forEach { println("  printed: $it") }

    val runtime = DalrolinTerminalRuntimeModule().apply { appContext = AppContext(app) }
    // The flag goes on before start, since the runtime test shows that a disabled start brings up
    // neither React nor the headless task.
    runtime.js("setEnabled", true)
    runtime.js("start", true)
    // Android's part: the service that the runtime asked for is created and started.
    val service = Robolectric.buildService(DalrolinTerminalService::class.java, shadowOf(app).peekNextStartedService())
      .create()
      .startCommand(0, 1)
    // ReactHost.start posts its work to the main looper, so the React context and any headless
    // task exist only after this idle.
    looper.idle()
    val notification = shadowOf(service.get()).lastForegroundNotification
    println("  notification on ${notification.channelId}: ${notification.extras.getString(Notification.EXTRA_TITLE)}" +
      " / ${notification.extras.getString(Notification.EXTRA_TEXT)}")
    app.reactHost.currentReactContext?.let { context ->
      HeadlessJsTaskContext.getInstance(context).startedTasks.forEach {
        println("  headless task started: ${it.taskKey} (timeout ${it.timeout}, in foreground ${it.isAllowedInForeground})")
      }
    }
    runtime.js("isRunning")
    runtime.js("startOrderAlarm")
    // With the 2500 ms interval the runtime test expects, chimes come at 0, 2500 and 5000 ms, so 3
    // are counted.
    looper.idleFor(Duration.ofMillis(6_000))
    runtime.js("stopOrderAlarm")
    println("  alarm chimed $chimes times in 6 s")
    // 300000 ms exceeds the 120 s ceiling the runtime test expects, so the lock is held at 120 s
    // and gone at 120.001 s.
    runtime.js("acquireProcessingWakeLock", 300_000.0)
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    looper.idleFor(Duration.ofSeconds(120))
    print("  wake lock ${shadowOf(wakeLock).tag}: held after 120 s ${wakeLock.isHeld}")
    looper.idleFor(Duration.ofMillis(1))
    println(", after 120.001 s ${wakeLock.isHeld}")
    runtime.js("acquireProcessingWakeLock", 10_000.0)
    runtime.js("releaseProcessingWakeLock")
    println("  wake lock held after release: ${ShadowPowerManager.getLatestWakeLock().isHeld}")
    runtime.js("stop")
    // Android's part: the stopped service is destroyed.
    if (shadowOf(app).nextStoppedService != null) service.destroy()
    runtime.js("isRunning")

    printer.destroy()
    runtime.destroy()
    println("Both modules destroyed.")
  }
}
