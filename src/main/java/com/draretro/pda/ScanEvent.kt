package com.draretro.pda

/** 一次扫码事件：code 为条码文本，seq 为序号。 */
internal data class ScanEvent(val code: String, val seq: Long)
