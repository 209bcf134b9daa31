// Stand-in for the Sunmi PrinterX SDK (com.sunmi.printerx), which is not served, and for the
// device's built-in printer: it keeps what it prints, one rendered line each, in [Printer.printed].
package com.sunmi.printerx

import android.content.Context
import com.sunmi.printerx.api.CommandApi
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.QueryApi
import com.sunmi.printerx.enums.Status

class SdkException(message: String) : Exception(message)

class PrinterSdk private constructor() {
  /** The device's printer; `null` on a device without one. */
  var devicePrinter: Printer? = Printer()

  interface PrinterListen {
    fun onDefPrinter(defPrinter: Printer?)
    fun onPrinters(printers: List<Printer>?)
  }

  /** Reports the device's printer to [listen] on the caller's thread. */
  fun getPrinter(context: Context, listen: PrinterListen) {
    val printer = devicePrinter ?: throw SdkException("No printer on this device")
    listen.onDefPrinter(printer)
    listen.onPrinters(listOf(printer))
  }

  class Printer {
    /** What the device reports; a test or the device changes it. */
    var status = Status.READY
    var version = "1.0.0"
    var queryFails = false
    val printed = mutableListOf<String>()
    private val lineApi = LineApi(this)

    fun queryApi() = QueryApi(this)

    fun lineApi() = lineApi

    fun commandApi() = CommandApi(this)
  }

  companion object {
    private val instance = PrinterSdk()

    @JvmStatic
    fun getInstance() = instance
  }
}
