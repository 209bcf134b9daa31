// Stand-in for the Sunmi PrinterX SDK's enums (com.sunmi.printerx.enums).
package com.sunmi.printerx.enums

enum class Align { LEFT, CENTER, RIGHT }

enum class DividingLine { EMPTY, SOLID, DOTTED }

enum class PrinterInfo { VERSION }

enum class Status {
  READY, ERR_PAPER_OUT, ERR_PAPER_JAM, ERR_PAPER_MISMATCH, ERR_PRINTER_HOT, ERR_MOTOR_HOT,
  ERR_COVER, ERR_COVER_INCOMPLETE, ERR_CUTTER, OFFLINE, COMM,
}
