/*
 * Exposes the built-in Sunmi thermal printer to JavaScript as an Expo module, with async functions
 * for availability, version, status, a test line, command-driven receipts and raw ESC bytes. Every
 * function first calls ensurePrinter. On its first call, ensurePrinter starts SDK discovery, then
 * blocks on a latch until a listener callback stores a printer or the timeout passes. The
 * test-line and receipt paths refuse to print when the status is readable and not READY. They then
 * run their line commands through printAwaitingResult, which wraps them in transaction mode and
 * waits for the PrintResult callback. The printing functions report failures as a resolved map
 * with ok false and a German reason, not as a rejected promise.
 */
package expo.modules.clickroprinter

import android.content.Context
import android.util.Log
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Align
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.TextStyle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Expo-Modul für den integrierten Sunmi-Thermodrucker.
 *
 * [ensurePrinter] startet die Erkennung über `PrinterSdk.getInstance().getPrinter(...)`
 * einmalig und wartet danach bis zu [DISCOVERY_TIMEOUT_SECONDS] auf einen Drucker
 * aus `onDefPrinter` oder `onPrinters`. Druckaufträge laufen im Transaktionsmodus,
 * damit das Ergebnis über [PrintResult] abgewartet werden kann.
 */
class DalrolinSunmiPrinterModule : Module() {

  private companion object {
    const val LOG_TAG = "DalrolinSunmi"
    const val DISCOVERY_TIMEOUT_SECONDS = 10L
    /** Wie lange [printAwaitingResult] auf das asynchrone Druckergebnis wartet. */
    const val PRINT_TIMEOUT_SECONDS = 15L
  }

  /** Der erkannte Drucker; `null`, bis die Erkennung einen Drucker liefert. */
  private var printer: PrinterSdk.Printer? = null

  /**
   * One-shot gate. Once either listener callback counts it down, it stays open, so every later
   * await returns at once.
   */
  private val discoveryLatch = CountDownLatch(1)
  /**
   * Makes sure getPrinter is called only once. It is reset when getPrinter throws, so the next
   * ensurePrinter call starts discovery again.
   */
  private var discoveryStarted = false

  /**
   * The first non-null printer from either callback wins, and later callbacks are ignored because
   * printer is no longer null. For example, onDefPrinter(A) followed by onPrinters([B, C]) keeps
   * A.
   */
  private val printerListen = object : PrinterSdk.PrinterListen {
    override fun onDefPrinter(defPrinter: PrinterSdk.Printer?) {
      Log.i(LOG_TAG, "SUNMI_DISCOVERY: onDefPrinter printer=$defPrinter")
      if (defPrinter != null && printer == null) {
        printer = defPrinter
        discoveryLatch.countDown()
      }
    }

    override fun onPrinters(printers: List<PrinterSdk.Printer>?) {
      Log.i(LOG_TAG, "SUNMI_DISCOVERY: onPrinters count=${printers?.size ?: 0} list=$printers")
      val first = printers?.firstOrNull()
      if (first != null && printer == null) {
        printer = first
        discoveryLatch.countDown()
      }
    }
  }

  /**
   * requireNotNull throws IllegalArgumentException when there is no React context. This getter is
   * only read inside ensurePrinter's try block, where the Throwable catch turns that exception
   * into a null printer.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "React context unavailable" }

  override fun definition() = ModuleDefinition {
    Name("DalrolinSunmiPrinter")

    AsyncFunction("isAvailable") {
      // The first call can block for up to DISCOVERY_TIMEOUT_SECONDS while discovery runs.
      ensurePrinter() != null
    }

    AsyncFunction("getServiceVersion") { promise: Promise ->
      val p = ensurePrinter()
      if (p == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      // Schlägt das Auslesen fehl, wird `null` geliefert.
      promise.resolve(
        try {
          p.queryApi().getInfo(PrinterInfo.VERSION)
        } catch (e: Throwable) {
          null
        }
      )
    }

    AsyncFunction("getPrinterStatus") { promise: Promise ->
      val p = ensurePrinter()
      if (p == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      // Resolves the enum constant's name as a string, or null when the status query failed.
      promise.resolve(readStatus(p)?.name)
    }

    /**
     * Druckt eine Testzeile, sofern der Drucker bereit ist.
     */
    AsyncFunction("printDalrolinTestLine") { promise: Promise ->
      val p = ensurePrinter()
      if (p == null) {
        promise.resolve(mapOf("ok" to false, "reason" to "Kein integrierter Drucker auf diesem Gerät."))
        return@AsyncFunction
      }
      val status = readStatus(p)
      // A null status means the query failed, and printing still goes ahead in that case. Only a
      // status that was actually read and is not READY stops the job.
      if (status != null && status != Status.READY) {
        Log.w(LOG_TAG, "SUNMI_STATUS: not ready status=${status.name}")
        promise.resolve(mapOf("ok" to false, "reason" to statusMessage(status)))
        return@AsyncFunction
      }
      try {
        // ok is true only when onResult reported code 0. Otherwise reason holds the SDK message or
        // the timeout text, and null falls back to the generic German text.
        val (ok, reason) = printAwaitingResult(p, "dalrolinTestLine") { api ->
          api.printText("Testdruck", TextStyle.getStyle().setAlign(Align.CENTER))
        }
        if (ok) promise.resolve(mapOf("ok" to true))
        else promise.resolve(mapOf("ok" to false, "reason" to (reason ?: "Druck fehlgeschlagen.")))
      } catch (e: SdkException) {
        Log.e(LOG_TAG, "SUNMI_PRINT_THREW: dalrolinTestLine SdkException: ${e.message}")
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      } catch (e: Throwable) {
        Log.e(LOG_TAG, "SUNMI_PRINT_THREW: dalrolinTestLine ${e.javaClass.simpleName}: ${e.message}")
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      }
    }

    AsyncFunction("printReceipt") { commands: List<Map<String, Any?>>, promise: Promise ->
      val p = ensurePrinter()
      if (p == null) {
        promise.resolve(mapOf("ok" to false, "reason" to "Kein integrierter Drucker auf diesem Gerät."))
        return@AsyncFunction
      }
      val status = readStatus(p)
      if (status != null && status != Status.READY) {
        promise.resolve(mapOf("ok" to false, "reason" to statusMessage(status)))
        return@AsyncFunction
      }
      try {
        // Each command map is dispatched on its "type" key, and any other or missing type is
        // skipped without error. A text command with no string prints an empty line. A divider
        // with style "dashed" and no height becomes an EMPTY line of height 1.
        val (ok, reason) = printAwaitingResult(p, "receipt") { api ->
          commands.forEach { cmd ->
            when (cmd["type"] as? String) {
              "text" -> api.printText(cmd["text"] as? String ?: "", textStyleOf(cmd))
              "divider" -> api.printDividingLine(
                dividerOf(cmd["style"] as? String),
                (cmd["height"] as? Number)?.toInt() ?: 1
              )
            }
          }
        }
        if (ok) promise.resolve(mapOf("ok" to true))
        else promise.resolve(mapOf("ok" to false, "reason" to (reason ?: "Druck fehlgeschlagen.")))
      } catch (e: SdkException) {
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      } catch (e: Throwable) {
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      }
    }

    AsyncFunction("printRaw") { data: List<Int>, promise: Promise ->
      val p = ensurePrinter()
      if (p == null) {
        promise.resolve(mapOf("ok" to false, "reason" to "Kein integrierter Drucker auf diesem Gerät."))
        return@AsyncFunction
      }
      try {
        // toByte keeps only the low 8 bits, so 200 becomes -56 (the same bit pattern) and 256
        // becomes 0. There is no status check or transaction mode here, so ok true only means that
        // sendEscCommand returned without throwing.
        val raw = ByteArray(data.size) { i -> data[i].toByte() }
        p.commandApi().sendEscCommand(raw)
        promise.resolve(mapOf("ok" to true))
      } catch (e: SdkException) {
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      } catch (e: Throwable) {
        promise.resolve(mapOf("ok" to false, "reason" to (e.message ?: "Druck fehlgeschlagen.")))
      }
    }

    OnDestroy {
      // Only the stored printer is cleared; the latch and discoveryStarted keep their values.
      printer = null
    }
  }

  /**
   * Gibt den erkannten Drucker zurück. Startet die Erkennung bei Bedarf einmalig
   * und blockiert danach bis zu [DISCOVERY_TIMEOUT_SECONDS] auf das Ergebnis.
   * Wirft `getPrinter(...)`, wird `null` geliefert und die Erkennung beim nächsten
   * Aufruf erneut gestartet.
   */
  private fun ensurePrinter(): PrinterSdk.Printer? {
    // Fast path once discovery has succeeded; no waiting.
    printer?.let { return it }
    if (!discoveryStarted) {
      discoveryStarted = true
      Log.i(LOG_TAG, "SUNMI_DISCOVERY: getPrinter start")
      try {
        PrinterSdk.getInstance().getPrinter(context, printerListen)
      } catch (e: SdkException) {
        Log.e(LOG_TAG, "SUNMI_DISCOVERY: getPrinter threw SdkException: ${e.message}")
        discoveryStarted = false
        return null
      } catch (e: Throwable) {
        Log.e(LOG_TAG, "SUNMI_DISCOVERY: getPrinter threw ${e.javaClass.simpleName}: ${e.message}")
        discoveryStarted = false
        return null
      }
    }
    return try {
      // await returns false on timeout, and printer is then still null, so null is returned. If a
      // callback arrived first, the printer it stored is returned.
      if (!discoveryLatch.await(DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        Log.e(LOG_TAG, "SUNMI_DISCOVERY: no printer within ${DISCOVERY_TIMEOUT_SECONDS}s")
      }
      printer
    } catch (e: InterruptedException) {
      null
    }
  }

  /** Liest den Druckerstatus; `null`, wenn die Abfrage fehlschlägt. */
  private fun readStatus(p: PrinterSdk.Printer): Status? {
    // Only SdkException is caught here; any other exception propagates to the calling
    // AsyncFunction.
    return try {
      p.queryApi().getStatus()
    } catch (e: SdkException) {
      Log.w(LOG_TAG, "SUNMI_STATUS: getStatus failed: ${e.message}")
      null
    }
  }

  /**
   * The else branch only sees non-null values because null is matched first, so status.name is
   * safe to use there. READY would also land in else, but callers pass only non-READY values.
   */
  private fun statusMessage(status: Status?): String = when (status) {
    null -> "Druckerstatus nicht lesbar."
    Status.ERR_PAPER_OUT -> "Kein Papier im Drucker."
    Status.ERR_PAPER_JAM -> "Papierstau im Drucker."
    Status.ERR_PAPER_MISMATCH -> "Falsches Papier eingelegt."
    Status.ERR_PRINTER_HOT, Status.ERR_MOTOR_HOT -> "Drucker überhitzt."
    Status.ERR_COVER, Status.ERR_COVER_INCOMPLETE -> "Druckerabdeckung offen."
    Status.ERR_CUTTER -> "Schneidwerk blockiert."
    Status.OFFLINE -> "Drucker offline."
    Status.COMM -> "Keine Verbindung zum Drucker."
    else -> "Drucker nicht bereit (${status.name})."
  }

  /**
   * Führt [body] im Transaktionsmodus aus, sendet den Auftrag mit `printTrans()`
   * und wartet bis zu [PRINT_TIMEOUT_SECONDS] auf das [PrintResult]-Callback.
   *
   * Liefert das Paar (Erfolg, Fehlermeldung); ohne Callback bleibt es bei
   * `false` und der Zeitüberschreitungsmeldung.
   */
  @Throws(SdkException::class, InterruptedException::class)
  private fun printAwaitingResult(
    p: PrinterSdk.Printer,
    stage: String,
    body: (LineApi) -> Unit,
  ): Pair<Boolean, String?> {
    // ok and failureMessage are captured by the callback and written when onResult runs. Until
    // then they hold false and the timeout message, and that pair is what is returned if the latch
    // times out.
    val lineApi = p.lineApi()
    val latch = CountDownLatch(1)
    var ok = false
    var failureMessage: String? = "Zeitüberschreitung beim Drucker."
    Log.i(LOG_TAG, "SUNMI_PRINT_START: $stage printer=$p")
    // Im Transaktionsmodus meldet printTrans() das Druckergebnis zurück.
    lineApi.enableTransMode(true)
    try {
      // An exception from body, autoOut or printTrans skips the wait. The finally block still
      // runs, and the exception then reaches the caller's catch blocks.
      body(lineApi)
      lineApi.autoOut()
      lineApi.printTrans(object : PrintResult() {
        override fun onResult(resultCode: Int, message: String?) {
          Log.i(LOG_TAG, "SUNMI_PRINT_RESULT: $stage code=$resultCode message=$message")
          // With code 0, failureMessage still takes the message (possibly null), but callers
          // ignore it because ok is true.
          ok = resultCode == 0
          failureMessage = message
          latch.countDown()
        }
      })
      if (!latch.await(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        Log.e(LOG_TAG, "SUNMI_PRINT_TIMEOUT: $stage (no onResult within ${PRINT_TIMEOUT_SECONDS}s)")
      }
    } finally {
      // Transaktionsmodus in jedem Fall wieder abschalten.
      try {
        // If this call throws, the exception is swallowed so it cannot replace the result or an
        // exception already propagating.
        lineApi.enableTransMode(false)
      } catch (e: Throwable) {
        // Fehler beim Abschalten werden ignoriert.
      }
    }
    return ok to failureMessage
  }

  /**
   * Any unrecognised or null style gives an EMPTY dividing line.
   */
  private fun dividerOf(style: String?): DividingLine = when (style) {
    "solid" -> DividingLine.SOLID
    "dotted" -> DividingLine.DOTTED
    else -> DividingLine.EMPTY
  }

  /**
   * Alignment defaults to LEFT for null or unknown values.
   */
  private fun alignOf(align: String?): Align = when (align) {
    "center" -> Align.CENTER
    "right" -> Align.RIGHT
    else -> Align.LEFT
  }

  /**
   * Bold is enabled only when "bold" is exactly Boolean true. Numeric values are truncated by
   * toInt, so size 1.7 becomes 1. Keys that are absent or not numbers leave the SDK's default for
   * that setting unchanged.
   */
  private fun textStyleOf(cmd: Map<String, Any?>): TextStyle {
    val style = TextStyle.getStyle()
      .setAlign(alignOf(cmd["align"] as? String))
      .enableBold(cmd["bold"] as? Boolean == true)
    (cmd["size"] as? Number)?.let { style.setTextSize(it.toInt()) }
    (cmd["widthRatio"] as? Number)?.let { style.setTextWidthRatio(it.toInt()) }
    (cmd["heightRatio"] as? Number)?.let { style.setTextHeightRatio(it.toInt()) }
    return style
  }
}
