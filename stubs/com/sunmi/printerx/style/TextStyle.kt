// Stand-in for the Sunmi PrinterX SDK's text style (com.sunmi.printerx.style).
package com.sunmi.printerx.style

import com.sunmi.printerx.enums.Align

/**
 * Chained setters collect a style; toString renders it as words for the printer log.
 */
class TextStyle private constructor() {
  private var align = Align.LEFT
  private var bold = false
  private var size: Int? = null
  private var widthRatio: Int? = null
  private var heightRatio: Int? = null

  fun setAlign(align: Align) = apply { this.align = align }

  fun enableBold(enable: Boolean) = apply { bold = enable }

  fun setTextSize(size: Int) = apply { this.size = size }

  fun setTextWidthRatio(ratio: Int) = apply { widthRatio = ratio }

  fun setTextHeightRatio(ratio: Int) = apply { heightRatio = ratio }

  override fun toString() = listOfNotNull(
    align.name,
    "bold".takeIf { bold },
    size?.let { "size $it" },
    widthRatio?.let { "width x$it" },
    heightRatio?.let { "height x$it" },
  ).joinToString(" ")

  companion object {
    @JvmStatic
    fun getStyle() = TextStyle()
  }
}
