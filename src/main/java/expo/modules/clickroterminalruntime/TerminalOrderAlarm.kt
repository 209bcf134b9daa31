/*
 * Plays a new-order chime and repeats it until stopped. start and stop are synchronized; they only
 * change running and post work to a main-looper handler, so all MediaPlayer handling happens on
 * the main thread. playNow creates a fresh player for each chime and schedules replay again, which
 * produces the loop.
 */
package expo.modules.clickroterminalruntime

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

object TerminalOrderAlarm {
  private const val CHIME_DURATION_MS = 580L
  private const val REPEAT_INTERVAL_MS = 2500L

  private val handler = Handler(Looper.getMainLooper())
  private var appContext: Context? = null
  private var player: MediaPlayer? = null
  private var running = false

  // Replays the chime until stop() is called.
  private val replay = Runnable {
    if (running) playNow()
  }

  @Synchronized
  fun start(context: Context) {
    if (running) return
    running = true
    appContext = context.applicationContext
    handler.post { playNow() }
  }

  @Synchronized
  fun stop() {
    running = false
    handler.removeCallbacks(replay)
    handler.post {
      runCatching { player?.stop() }
      player?.release()
      player = null
      // If start() ran between stop() and this cleanup, running is true again, so the context is
      // kept for the new run.
      if (!running) appContext = null
    }
  }

  private fun playNow() {
    if (!running) return
    val context = appContext ?: return
    runCatching { player?.release() }
    // MediaPlayer.create returns null when it fails, and then that cycle is silent but replay is
    // still scheduled.
    player = MediaPlayer.create(
      context,
      R.raw.dalrolin_new_order,
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build(),
      AudioManager.AUDIO_SESSION_ID_GENERATE
    )?.also { it.start() }
    handler.removeCallbacks(replay)
    // The delay is max(2500, 580) = 2500 ms, so a repeat never starts before a chime of
    // CHIME_DURATION_MS could finish.
    handler.postDelayed(replay, REPEAT_INTERVAL_MS.coerceAtLeast(CHIME_DURATION_MS))
  }
}
