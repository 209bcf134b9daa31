/*
 * Checks the printer module's JavaScript functions against the PrinterSdk printer, which records
 * each printed line as text. Each test installs its own Printer in the shared PrinterSdk
 * singleton. It then reads module.call's promise value and the printer's printed list. The
 * printer's status and queryFails switches steer the module into its failure paths: no printer, a
 * status other than READY, a failed query and a print the printer refuses.
 */
package expo.modules.clickroprinter

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.enums.Status
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DalrolinSunmiPrinterModuleTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh Printer and module.
   */
  private val printer = PrinterSdk.Printer()
  private val module = DalrolinSunmiPrinterModule().apply {
    appContext = AppContext(RuntimeEnvironment.getApplication())
  }

  @Before
  fun devicePrinter() {
    // PrinterSdk is one instance for the whole process, so without this the previous test's
    // printer, possibly null, would stay in place.
    PrinterSdk.getInstance().devicePrinter = printer
  }

  /**
   * The shape a refused print resolves with; the reason carries either the German message or the
   * printer's own.
   */
  private fun failure(reason: String?) = mapOf("ok" to false, "reason" to reason)

  @Test
  fun `isAvailable finds the printer`() {
    assertEquals(true, module.call("isAvailable").value)
  }

  @Test
  fun `getServiceVersion reads the version, null when the query fails`() {
    printer.version = "2.3.1"
    assertEquals("2.3.1", module.call("getServiceVersion").value)
    printer.queryFails = true
    assertNull(module.call("getServiceVersion").value)
  }

  @Test
  fun `getPrinterStatus names the status, null when the query fails`() {
    printer.status = Status.ERR_PAPER_OUT
    assertEquals("ERR_PAPER_OUT", module.call("getPrinterStatus").value)
    printer.queryFails = true
    assertNull(module.call("getPrinterStatus").value)
  }

  @Test
  fun `printDalrolinTestLine prints a centred line in one transaction`() {
    assertEquals(mapOf("ok" to true), module.call("printDalrolinTestLine").value)
    assertEquals(listOf("text [CENTER]: Testdruck", "feed"), printer.printed)
    // Trans mode is off again after the print, which shows the module closes its transaction.
    assertFalse(printer.lineApi().transMode)
  }

  @Test
  fun `printReceipt prints each command and skips unknown types`() {
    // By the expected lines, size 24.9 is cut to 24 and bold given as the string "true" is not
    // taken as bold. Int ratios pass through. A divider without a style is EMPTY, and one without
    // a height gets 1. The qr command prints nothing, a text command without text prints an empty
    // line, and one feed follows the last command.
    val commands = listOf(
      mapOf("type" to "text", "text" to "Bestellung 17", "align" to "center", "bold" to true, "size" to 24.9),
      mapOf("type" to "text", "text" to "2x Pizza", "bold" to "true", "widthRatio" to 2, "heightRatio" to 1),
      mapOf("type" to "divider", "style" to "dotted", "height" to 2),
      mapOf("type" to "divider", "style" to "solid"),
      mapOf("type" to "divider"),
      mapOf("type" to "qr", "text" to "skipped"),
      mapOf("type" to "text", "text" to "Summe 19,80", "align" to "right"),
      mapOf("type" to "text"),
    )
    assertEquals(mapOf("ok" to true), module.call("printReceipt", commands).value)
    assertEquals(
      listOf(
        "text [CENTER bold size 24]: Bestellung 17",
        "text [LEFT width x2 height x1]: 2x Pizza",
        "divider DOTTED height 2",
        "divider SOLID height 1",
        "divider EMPTY height 1",
        "text [RIGHT]: Summe 19,80",
        "text [LEFT]: ",
        "feed",
      ),
      printer.printed,
    )
  }

  @Test
  fun `printRaw sends the low 8 bits of each int`() {
    // 255 stays ff, 256 keeps only its low byte 00, and -1 in two's complement becomes ff.
    assertEquals(mapOf("ok" to true), module.call("printRaw", listOf(27, 64, 255, 256, -1)).value)
    assertEquals(listOf("esc 1b 40 ff 00 ff"), printer.printed)
  }

  @Test
  fun `OnDestroy forgets the printer`() {
    assertEquals(true, module.call("isAvailable").value)
    module.destroy()
    assertEquals(false, module.call("isAvailable").value)
  }

  @Test
  fun `without a printer nothing prints and the reason is given`() {
    PrinterSdk.getInstance().devicePrinter = null
    val noPrinter = failure("Kein integrierter Drucker auf diesem Gerät.")
    assertEquals(false, module.call("isAvailable").value)
    assertNull(module.call("getServiceVersion").value)
    assertNull(module.call("getPrinterStatus").value)
    assertEquals(noPrinter, module.call("printDalrolinTestLine").value)
    assertEquals(noPrinter, module.call("printReceipt", listOf(mapOf("type" to "text"))).value)
    assertEquals(noPrinter, module.call("printRaw", listOf(27)).value)
  }

  @Test
  fun `a status that is not READY stops printing with its German message`() {
    val messages = mapOf(
      Status.ERR_PAPER_OUT to "Kein Papier im Drucker.",
      Status.ERR_PAPER_JAM to "Papierstau im Drucker.",
      Status.ERR_PAPER_MISMATCH to "Falsches Papier eingelegt.",
      Status.ERR_MOTOR_HOT to "Drucker überhitzt.",
      Status.ERR_COVER_INCOMPLETE to "Druckerabdeckung offen.",
      Status.ERR_CUTTER to "Schneidwerk blockiert.",
      Status.COMM to "Keine Verbindung zum Drucker.",
      Status.OFFLINE to "Drucker offline.",
    )
    messages.forEach { (status, message) ->
      printer.status = status
      assertEquals(failure(message), module.call("printDalrolinTestLine").value)
    }
    assertEquals(failure("Drucker offline."), module.call("printReceipt", listOf(mapOf("type" to "text"))).value)
    // No printed lines means every refusal happened before anything reached the printer.
    assertEquals(emptyList<String>(), printer.printed)
  }

  @Test
  fun `an unread status still prints, and a failed print gives the printer's message`() {
    printer.queryFails = true
    // With the status unreadable the module prints anyway, and the printer's READY status lets the
    // lines through.
    assertEquals(mapOf("ok" to true), module.call("printDalrolinTestLine").value)
    printer.status = Status.ERR_PAPER_OUT
    // The module still cannot read the status, but printTrans refuses with ERR_PAPER_OUT and that
    // message comes back as the reason. The refused lines are dropped, so only the first test line
    // stays printed.
    assertEquals(failure("Printer not ready: ERR_PAPER_OUT"), module.call("printDalrolinTestLine").value)
    assertEquals(listOf("text [CENTER]: Testdruck", "feed"), printer.printed)
    assertFalse(printer.lineApi().transMode)
  }
}
