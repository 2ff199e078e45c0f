/*
 * Persists app configuration and the login session in one private SharedPreferences file, exposed
 * as typed properties on a singleton. All reads go through s and all writes go through put. Until
 * init has been given a Context, reads return each property's default and writes are dropped, so
 * init must run first. Numbers are stored as text and parsed on read, and text that does not parse
 * falls back to the default. thumbUrlFor combines imageBase, serverUrl and thumbWidth into display
 * URLs, and clearLogin resets only the session fields.
 */
package com.draretro.pda.core

import android.content.Context
import android.content.SharedPreferences

/** 轻量配置（SharedPreferences）。 */
object Settings {

    private const val SP = "draretro_pda"

    /** 默认后台地址。 */
    const val DEFAULT_SERVER = "http://203.0.113.10"

    /** 默认固定图床前缀。 */
    const val DEFAULT_IMAGE_BASE = "https://images.example"

    /**
     * Stays null until init runs, and while it is null every getter returns its default.
     */
    private var sp: SharedPreferences? = null

    /**
     * Only the first call opens the file, and later calls do nothing. The application context is
     * used so the singleton never holds an Activity.
     */
    fun init(ctx: Context) {
        if (sp == null) {
            sp = ctx.applicationContext.getSharedPreferences(SP, Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns d both when init has not run and when the key has never been written.
     */
    private fun s(k: String, d: String): String = sp?.getString(k, d) ?: d

    private fun put(k: String, v: String) {
        // apply updates the in-memory copy at once, so the next getter already sees v, while the
        // disk write happens later.
        sp?.edit()?.putString(k, v)?.apply()
    }

    /** 后台地址（带协议，无路径前缀）。 */
    var serverUrl: String
        get() = s("server_url", DEFAULT_SERVER)
        set(v) = put("server_url", v.trim())

    /** 固定图床前缀（带协议）。 */
    var imageBase: String
        get() = s("image_base", DEFAULT_IMAGE_BASE)
        set(v) = put("image_base", v.trim())

    /** 缩略图边长 px（COS 图片处理 imageMogr2/thumbnail/）；默认 300；<=0 表示不缩略。 */
    var thumbWidth: Int
        get() = s("thumb_width", "300").toIntOrNull() ?: 300
        set(v) = put("thumb_width", v.toString())

    /**
     * 把图片相对路径拼成可直接展示的缩略图 URL。
     * 已是完整 http(s) 地址则不拼前缀；imageBase 非空白时用之，否则回退 serverUrl。
     * 路径继续拼 COS 图片处理参数 imageMogr2/thumbnail/{thumbWidth}（thumbWidth<=0 不缩略，返回原图）。
     */
    fun thumbUrlFor(path: String?): String {
        // A null or blank path gives an empty string rather than a bare prefix.
        val raw = path?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        val full = if (raw.startsWith("http://") || raw.startsWith("https://")) raw
        else (imageBase.ifBlank { serverUrl }) + (if (raw.startsWith("/")) "" else "/") + raw
        val w = thumbWidth
        // A width of zero or below returns the plain URL with no processing parameter.
        if (w <= 0) return full
        // With width 300, ".../b.jpg" becomes ".../b.jpg?imageMogr2/thumbnail/300", and
        // ".../b.jpg?x=1" gets "&imageMogr2/thumbnail/300" instead.
        val sep = if (full.contains("?")) "&" else "?"
        return full + sep + "imageMogr2/thumbnail/" + w
    }

    /**
     * Unlike serverUrl and imageBase, this value and the session fields below are stored
     * untrimmed.
     */
    var token: String
        get() = s("token", "")
        set(v) = put("token", v)

    var userName: String
        get() = s("user_name", "")
        set(v) = put("user_name", v)

    var role: String
        get() = s("role", "")
        set(v) = put("role", v)

    var merchantId: String
        get() = s("merchant_id", "")
        set(v) = put("merchant_id", v)

    var lastLoginUser: String
        get() = s("last_login_user", "")
        set(v) = put("last_login_user", v)

    /** 退出登录：清掉登录写入的令牌、用户与门店；服务端地址与上次账号保留。 */
    fun clearLogin() {
        // branchId and branchName are cleared too. Server URL, image base, scan settings, custom
        // items and lastLoginUser are kept.
        token = ""; userName = ""; role = ""; merchantId = ""; branchId = ""; branchName = ""
    }

    /** 当前绑定门店 */
    var branchId: String
        get() = s("branch_id", "")
        set(v) = put("branch_id", v)

    var branchName: String
        get() = s("branch_name", "")
        set(v) = put("branch_name", v)

    /** 硬件扫码通道：AUTO/BROADCAST/KEYBOARD/MANUAL（详见 [ScanMode]）；默认自动。 */
    var scanMode: String
        get() = s("scan_mode", "AUTO")
        set(v) = put("scan_mode", v)

    /** 跨通道去重窗口（ms）；默认 800。 */
    var dedupeMs: Long
        get() = s("dedupe_ms", "800").toLongOrNull() ?: 800L
        set(v) = put("dedupe_ms", v.toString())

    /** 最少码长（有效码最短长度）；默认 4。 */
    var minCodeLen: Int
        get() = s("min_code_len", "4").toIntOrNull() ?: 4
        set(v) = put("min_code_len", v.toString())

    /** 空闲自动回主页的时限（ms）；默认 3000（3 秒）。 */
    var idleBackMs: Long
        get() = s("idle_back_ms", "3000").toLongOrNull() ?: 3000L
        set(v) = put("idle_back_ms", v.toString())

    // ———— 自定义项（以换行/逗号/分号分隔的文本保存）————
    /** 自定义单据动作原始文本。 */
    var customActionsRaw: String
        get() = s("custom_actions", "")
        set(v) = put("custom_actions", v)

    /** 自定义补充字段原始文本。 */
    var customExtrasRaw: String
        get() = s("custom_extras", "")
        set(v) = put("custom_extras", v)

    /**
     * Any of newline, comma or semicolon splits the text, and blank pieces are dropped. For
     * example, "a, b;;\nc" gives [a, b, c]. Duplicates are kept.
     */
    private fun lines(v: String): List<String> =
        v.split('\n', ',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    fun customActions(): List<String> = lines(customActionsRaw)
    fun customExtras(): List<String> = lines(customExtrasRaw)

    /** 盘点统计上次选中的门店（branchId）。 */
    var lastBranchForStocktake: String
        get() = s("stocktake_branch", "")
        set(v) = put("stocktake_branch", v)
}
