// Stand-in for the Sunmi PrinterX SDK's APIs (com.sunmi.printerx.api) on the stand-in printer.
package com.sunmi.printerx.api

import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.SdkException
import com.sunmi.printerx.enums.DividingLine
import com.sunmi.printerx.enums.PrinterInfo
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.TextStyle

abstract class PrintResult {
  abstract fun onResult(resultCode: Int, message: String?)
}

class QueryApi(private val printer: PrinterSdk.Printer) {
  fun getStatus(): Status = answering().status

  fun getInfo(info: PrinterInfo): String = when (info) {
    PrinterInfo.VERSION -> answering().version
  }

  private fun answering() = printer.also { if (it.queryFails) throw SdkException("Printer query failed") }
}

class CommandApi(private val printer: PrinterSdk.Printer) {
  fun sendEscCommand(bytes: ByteArray) {
    printer.printed.add("esc " + bytes.joinToString(" ") { "%02x".format(it) })
  }
}

/** In transaction mode, lines wait for [printTrans]; otherwise they print at once. */
class LineApi(private val printer: PrinterSdk.Printer) {
  var transMode = false
    private set
  private val pending = mutableListOf<String>()

  fun enableTransMode(enable: Boolean) {
    transMode = enable
    pending.clear()
  }

  fun printText(text: String, style: TextStyle) = print("text [$style]: $text")

  fun printDividingLine(line: DividingLine, height: Int) = print("divider $line height $height")

  fun autoOut() = print("feed")

  /** Prints the held lines and answers 0, or a non-zero code and a message when it can't print. */
  fun printTrans(result: PrintResult) {
    val status = printer.status
    val lines = pending.toList()
    pending.clear()
    if (status == Status.READY) {
      printer.printed.addAll(lines)
      result.onResult(0, null)
    } else {
      result.onResult(status.ordinal, "Printer not ready: ${status.name}")
    }
  }

  private fun print(line: String) {
    if (transMode) pending.add(line) else printer.printed.add(line)
  }
}
