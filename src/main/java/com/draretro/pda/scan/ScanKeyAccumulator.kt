/*
 * Turns a scanner that types a code key by key into whole codes. onKeyEvent appends printable
 * characters to a buffer, and Enter flushes it. When no terminator comes, a task posted on the
 * main looper gapMs after the last character flushes instead. flush trims and clears the buffer,
 * then hands the text to onCode only if it reaches minLength, read at that moment. A code
 * completed by timeout is delivered on the main thread.
 */
package com.draretro.pda.scan

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

/**
 * 物理键盘(枪)扫码累积器。
 *
 * 扫码器把条码逐字符当按键打出，末尾常带 Enter（或小键盘 Enter）作结束符。
 * append 累字符；遇结束符 → flush 出码；字符间静默超时兜底 flush。
 * 长度不足 minLength 的内容丢弃。
 */
class ScanKeyAccumulator(
    private val onCode: (String) -> Unit,
    /** 每次出码时读取，设置改动立即生效。 */
    private val minLength: () -> Int = { 4 },
    /** 拼包静默时限（ms）：字符间隔超过它即视为新批次，并在静默后自动 flush。 */
    private val gapMs: Long = 400L,
) {
    private val main = Handler(Looper.getMainLooper())
    private val buffer = StringBuilder()
    private var lastKeyAt = 0L

    private val flushTask = Runnable { flush() }

    /** 处理按键事件，返回 true 表示已消费。 */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Key-up events are left unconsumed, and auto-repeats from a held key are ignored, so each
        // press counts once.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.repeatCount > 0) return false

        val now = System.currentTimeMillis()
        // 同一扫描批次的按键间隔远小于 [gapMs]；超时视为新批次，清掉上次残留
        // （两次手动输入之间若残留字符，否则下次结束符会把旧+新拼成一串误发）。
        if (buffer.isNotEmpty() && now - lastKeyAt > gapMs) buffer.setLength(0)
        lastKeyAt = now

        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Enter is consumed even when the buffer is too short, in which case the content
                // is silently dropped.
                flush()
                return true
            }

            KeyEvent.KEYCODE_DEL -> {
                // Backspace is consumed even when there is nothing to delete.
                if (buffer.isNotEmpty()) buffer.setLength(buffer.length - 1)
                return true
            }

            else -> {}
        }

        val u = event.unicodeChar
        // Keys with no character, such as Shift or the arrow keys, give 0 here and pass through
        // unconsumed.
        if (u > 0) {
            val ch = u.toChar()
            buffer.append(ch)
            main.removeCallbacks(flushTask)
            // Each character restarts the timer. For example, "12345" with no Enter flushes 400 ms
            // after the '5'.
            main.postDelayed(flushTask, gapMs)
            return true
        }
        return false
    }

    fun flush() {
        main.removeCallbacks(flushTask)
        val raw = buffer.toString().trim()
        buffer.setLength(0)
        // With minLength 4, "123" is discarded and "1234" is delivered.
        if (raw.length >= minLength()) {
            onCode(raw)
        }
    }

    // Unlike flush, reset discards the pending text without delivering it.
    fun reset() {
        main.removeCallbacks(flushTask)
        buffer.setLength(0)
    }
}
