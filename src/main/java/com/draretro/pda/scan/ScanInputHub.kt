/*
 * Funnels scans from every channel through emit. emit trims the input, drops empty input and
 * applies cross-channel dedupe, then publishes the accepted code on codes and its channel on
 * lastChannel. The dedupe state is the last accepted code, time and source, updated under the
 * object lock. configure sets the window length, and resetDedupe forgets the last code.
 */
package com.draretro.pda.scan

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 多通道扫码统一入口（键枪 KEYBOARD / 广播枪 BROADCAST / CAMERA 等）。
 *
 * **只做跨通道去重**：窗口内同一码，保留首个到达的通道，拒后到的不同通道的重复。
 */
object ScanInputHub {

    /**
     * With no replay, codes emitted while nobody collects are lost. tryEmit also drops a code if
     * slow collectors leave all 64 extra slots full.
     */
    private val _codes = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val codes: SharedFlow<String> = _codes.asSharedFlow()

    /** 最近一次生效扫码的通道 */
    private val _lastChannel = MutableStateFlow<String?>(null)
    val lastChannel: StateFlow<String?> = _lastChannel.asStateFlow()

    /** 跨通道去重窗口（ms），默认 800。 */
    @Volatile private var windowMs: Long = 800L

    private var lastCode = ""
    private var lastAt = 0L
    private var lastSource = ""

    /** 配置跨通道去重窗口（限制在 100..3000 ms）。 */
    fun configure(dedupeMs: Long) {
        // For example, 50 becomes 100 and 5000 becomes 3000.
        windowMs = dedupeMs.coerceIn(100, 3000)
    }

    /** 各通道入口调用：经跨通道去重窗口后发出，保留首达、拒后到的（不同通道的重复）。 */
    fun emit(raw: String?, source: String = "MANUAL") {
        val c = raw?.trim().orEmpty()
        if (c.isEmpty()) return
        val now = System.currentTimeMillis()
        // 跨通道去重：窗口内同一码 — 保留首个；后到的「不同通道」的重复一律拒（无论顺序）。
        synchronized(this) {
            // With an 800 ms window, "1234" from KEYBOARD at 0 ms followed by BROADCAST at 300 ms
            // is rejected. KEYBOARD again at 300 ms is accepted as a repeat scan. A rejected
            // duplicate does not move lastAt.
            if (c == lastCode && now - lastAt < windowMs && source != lastSource) return
            // Each accepted code becomes the reference that later arrivals are compared against.
            lastCode = c; lastAt = now; lastSource = source
        }
        _lastChannel.value = source
        _codes.tryEmit(c)
    }

    /** 通道名 → 展示文案；空或未知通道为「尚未收到扫码」。 */
    fun channelLabel(source: String?): String {
        // Only null and unrecognised names get the not-yet-scanned text.
        if (source == null) return "尚未收到扫码"

        return when (source) {
            "BROADCAST" -> ""
            "CAMERA" -> ""
            "KEYBOARD" -> ""
            "KEY_EVENT" -> ""
            "MANUAL" -> ""
            else -> "尚未收到扫码"
        }
    }

    /** 重置去重状态。 */
    fun resetDedupe() {
        synchronized(this) {
            // lastSource is left as is. With lastCode empty no match is possible, because emit
            // already returns on empty input.
            lastCode = ""; lastAt = 0L
        }
    }
}
