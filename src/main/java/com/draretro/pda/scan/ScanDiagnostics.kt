/*
 * Keeps an in-memory, newest-first list of at most 200 raw scan events as a StateFlow for
 * observers. It separately tracks the action of the latest broadcast event that carried a
 * non-blank action.
 */
package com.draretro.pda.scan

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 扫码诊断缓冲（内存）：保留最近 [CAPACITY] 条原始事件，最新在前。
 * 仅内存（不落盘）。
 */
object ScanDiagnostics {

    private const val CAPACITY = 200

    private val _events = MutableStateFlow<List<ScanRawEvent>>(emptyList())
    val events: StateFlow<List<ScanRawEvent>> = _events.asStateFlow()

    /** 最近一次广播事件的 action。 */
    private val _lastBroadcastAction = MutableStateFlow<String?>(null)
    val lastBroadcastAction: StateFlow<String?> = _lastBroadcastAction.asStateFlow()

    /** 记录一条原始事件（最新在前；超容量截断尾部）。 */
    fun record(e: ScanRawEvent) {
        synchronized(this) {
            val cur = _events.value
            // A new list is built on each call so StateFlow sees a changed value. The lock stops
            // two concurrent records from overwriting each other.
            _events.value = (listOf(e) + cur).take(CAPACITY)
        }
        // 单独记最近一次非空白的广播 action。
        if (e.source == "BROADCAST" && !e.action.isNullOrBlank()) {
            _lastBroadcastAction.value = e.action
        }
    }

    fun clear() {
        // Does not touch lastBroadcastAction, which keeps its last value.
        _events.value = emptyList()
    }
}
