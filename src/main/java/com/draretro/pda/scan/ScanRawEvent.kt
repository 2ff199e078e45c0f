package com.draretro.pda.scan

/** 诊断抽屉展示的一条原始通道事件。 */
data class ScanRawEvent(
    val source: String,          // BROADCAST / SYSTEM 等
    val action: String? = null,
    val extras: String? = null,
    val code: String? = null,
    val at: Long = System.currentTimeMillis(),
)
