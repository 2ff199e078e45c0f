/*
 * Turns incoming scanner broadcasts into barcode text. onReceive pulls a code out of the intent's
 * extras and records every broadcast, with a short extras summary, for the diagnostics drawer.
 * Only non-blank codes are forwarded to onCode. The companion builds the IntentFilter from the
 * built-in actions plus trimmed, non-blank custom actions, and holds the key list that extraction
 * walks in order.
 */
package com.draretro.pda.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * 厂商扫码广播兜底。部分机型/特定扫码 App 由厂商 Service 直接发 Intent。
 *  - 支持自定义「广播 Action」与 Extra key，每条广播都记入诊断抽屉
 *  - 自动从多个常见 extra key 提取条码文本
 *  - 命中只走 [onCode]
 */
class ScannerBroadcastReceiver(
    private val onCode: (String) -> Unit,
    private val customActions: List<String> = emptyList(),
    private val customExtras: List<String> = emptyList(),
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Tries the custom keys first, then the built-in keys, then any extra value of 4–64
        // characters with no newline; null means nothing matched.
        val code = extract(intent, customExtras)
        // 诊断抽屉展示原始事件
        val extras = summarize(intent)
        // The event is recorded before the callback runs, so diagnostics see every broadcast,
        // including ones with no usable code; a blank code is stored as null.
        ScanDiagnostics.record(
            ScanRawEvent(
                source = "BROADCAST",
                action = intent.action,
                extras = extras,
                code = code?.takeIf { it.isNotBlank() },
            )
        )
        // Example: an intent whose only extra is "abc" is 3 characters long, so it is logged but
        // never reaches onCode.
        if (!code.isNullOrBlank()) onCode(code)
    }

    companion object {
        /** IntentFilter 兜底（厂商 Action）；自定义 Action 在 [buildIntentFilter] 内合并。 */
        val ACTIONS = arrayOf(
            "android.intent.action.SCANRESULT",
            "com.idata.scanner.action.SCAN_RESULT",
            "com.idata.scanner.SCAN_RESULT",
            "com.urovo.rcv.message",
            "com.urovo.scanner.ACTION_SCAN_RESULT",
            "android.intent.action.SCAN_RESULT",
            "com.android.scanner.ACTION_SCAN_RESULT",
            "com.android.scanner.SCANRESULT",
            "com.android.scanner.broadcast",
            "com.android.server.scannerservice.broadcast",
            "com.android.intent.action.SCAN_RESULT",
            "scan.rcv.message",
            "nlscan.action.SCANNER_RESULT",
            "com.rscja.scanner.action.scannerresult",
            "com.honeywell.decode.intent.action.SCAN_RESULT",
            "com.honeywell.sample.action.BARCODE_DATA",
            "com.symbol.datawedge.api.RESULT_ACTION",
            "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
            "com.chainway.scanner.ACTION_SCAN_RESULT",
            "com.seuic.scanner.ACTION_SCAN_RESULT",
            "com.newland.intent.action.SCAN_RESULT",
            "com.newland.rcv.message",
            "android.intent.ACTION_DECODE_DATA",
        )

        fun buildIntentFilter(customActions: List<String>): IntentFilter =
            IntentFilter().apply {
                // Each addAction is wrapped separately, so one rejected action does not stop the
                // rest from being added.
                ACTIONS.forEach { runCatching { addAction(it) } }
                customActions.forEach { a ->
                    if (a.isNotBlank()) runCatching { addAction(a.trim()) }
                }
            }

        private val EXTRA_KEYS = arrayOf(
            "value", "barcode", "scannerdata", "barcode_string", "scan_result", "scanResult",
            "data", "code", "result", "barcode_data", "SCAN_RESULT", "extra_barcode",
        )

        /**
         * Returns the first match: with customExtras ["mycode"] and extras mycode="" and
         * barcode="123456", the blank custom value is skipped and "123456" wins.
         */
        private fun extract(intent: Intent, customExtras: List<String>): String? {
            // 优先自定义 Extra，其次常见 Extra
            (customExtras + EXTRA_KEYS).forEach { k ->
                intent.getStringExtra(k)?.takeIf { it.isNotBlank() }?.let { return it }
            }
            // 兜底：遍历所有 extras，找形似条码（4-64 位无换行）
            val keys = intent.extras?.keySet()
            if (keys != null) for (k in keys) {
                // Values of any type are converted with toString, so a numeric extra such as 12345
                // also qualifies.
                val v = runCatching { intent.extras?.get(k)?.toString() }.getOrNull()
                if (!v.isNullOrBlank() && v.length in 4..64 && v.none { it == '\n' }) return v
            }
            return null
        }

        private fun summarize(intent: Intent): String {
            val sb = StringBuilder()
            intent.extras?.let { b ->
                b.keySet().take(12).forEach { k ->
                    val v = runCatching { intent.extras?.get(k)?.toString() }.getOrNull()
                    // At most 12 keys are shown, with each value cut to 28 characters; a null
                    // value appends "null".
                    sb.append(k).append('=').append(v?.take(28)).append("  ")
                }
            }
            return sb.toString().trim()
        }
    }
}
