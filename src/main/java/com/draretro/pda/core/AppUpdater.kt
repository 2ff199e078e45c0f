/*
 * Checks a server endpoint for a newer build of this app, offers it in a dialog, downloads the APK
 * and hands it to the system installer. The flow is checkForUpdate, then fetchVersionInfo on the
 * IO dispatcher, then showUpdateDialog, whose upgrade button runs downloadAndInstall. That in turn
 * calls downloadApk and then installApk, which checks the file before launching the installer. All
 * user feedback goes through toast, which posts to the main looper. The only shared state is the
 * timestamp of the last check, which throttles silent checks.
 */
package com.draretro.pda.core

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.content.FileProvider

import com.draretro.pda.BuildConfig

import com.google.gson.Gson
import com.google.gson.JsonObject

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * App 自升级：
 *
 *   GET <serverUrl>/api/app-version/latest?app=pda
 *   → { data: { version, versionCode, downloadUrl, updateDesc, forceUpdate } }（也接受不带 data 包裹）
 *
 * 有新版就弹框：显示版本号 + updateDesc，点「立即升级」→ 后台下载 APK → 写入
 * getExternalFilesDir(DIRECTORY_DOWNLOADS)（不可用时 cacheDir）→ 通过 FileProvider 拉起
 * 系统安装器（ACTION_VIEW + application/vnd.android.package-archive）。
 */
object AppUpdater {

    private const val TAG = "PDA-AppUpdater"

    private const val API_PATH = "/api/app-version/latest?app=pda"
    private const val APK_NAME = "draretro-pda-update.apk"

    /** 上一次检查的时间，用于限制静默检查的频率。 */
    @Volatile private var lastSilentCheckAt: Long = 0L
    /**
     * This is 600,000 ms. A silent check at 10:00 blocks further silent checks until 10:10.
     */
    private const val SILENT_INTERVAL_MS = 10 * 60_000L  // 静默检查最小间隔 10 分钟

    /**
     * Every field has a default, so fields missing from the response keep these values. A missing
     * versionCode stays 0 and never counts as newer.
     */
    data class VersionInfo(
        val version: String = "",
        val versionCode: Int = 0,
        val downloadUrl: String = "",
        val updateDesc: String = "",
        val forceUpdate: Boolean = false
    )

    /** 当前 App 版本号（UI 展示用，例如「v1.3.20 (34)」）。 */
    fun currentVersion(): String {
        return "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    /**
     * 检查更新。
     * @param activity 调用方 Activity（弹框 + 安装提示用）
     * @param scope 启动检查协程用的 scope
     * @param silent true = 静默检查（间隔不足时跳过，不提示结果）；false = 用户手动触发
     */
    fun checkForUpdate(activity: Activity, scope: CoroutineScope, silent: Boolean = false) {
        val now = System.currentTimeMillis()
        // The timestamp is also written by manual checks. A user-triggered check therefore also
        // postpones the next silent one by the full interval.
        if (silent && (now - lastSilentCheckAt) < SILENT_INTERVAL_MS) return
        lastSilentCheckAt = now
        scope.launch {
            try {
                val info = fetchVersionInfo()
                // 拿服务端 versionCode 跟当前构建号比
                if (info.versionCode > BuildConfig.VERSION_CODE) {
                    showUpdateDialog(activity, scope, info)
                } else if (!silent) {
                    toast(activity, "已是最新版本 ${BuildConfig.VERSION_NAME}")
                }
            } catch (e: Exception) {
                // Any failure in fetching or parsing ends up here. It is reported only for manual
                // checks; silent checks fail without any message.
                if (!silent) toast(activity, "检查更新失败：${e.message}")
            }
        }
    }

    private suspend fun fetchVersionInfo(): VersionInfo = withContext(Dispatchers.IO) {
        val url = Settings.serverUrl.trimEnd('/') + API_PATH
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(url).get().build()
        val resp = client.newCall(req).execute()
        // The body is read before the status check, so a non-2xx response has already been
        // consumed when the HTTP error is thrown.
        val body = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
        val root = Gson().fromJson(body, JsonObject::class.java)
            ?: throw Exception("返回解析失败")
        // If the JSON has no data object, the root itself is treated as the version payload. This
        // is how both the wrapped and unwrapped shapes are accepted.
        val data = root.getAsJsonObject("data") ?: root
        Gson().fromJson(data, VersionInfo::class.java)
            ?: VersionInfo()
    }

    private fun showUpdateDialog(activity: Activity, scope: CoroutineScope, info: VersionInfo) {
        try {
            val builder = AlertDialog.Builder(activity)
                .setTitle("发现新版本 ${info.version}")
                .setMessage(
                    "当前版本：${BuildConfig.VERSION_NAME}\n\n" +
                    (info.updateDesc.ifBlank { "建议更新到最新版本" })
                )
                .setPositiveButton("立即升级") { _, _ ->
                    downloadAndInstall(activity, scope, info)
                }
            // A forced update gets no cancel button and cannot be dismissed with back or an
            // outside tap. Only the upgrade button closes it.
            if (info.forceUpdate) {
                builder.setCancelable(false)
            } else {
                builder.setNegativeButton("稍后再说", null)
            }
            // Any exception while building or showing the dialog is swallowed. In that case no
            // prompt appears and nothing is reported.
            builder.show()
        } catch (_: Exception) {
        }
    }

    private fun downloadAndInstall(activity: Activity, scope: CoroutineScope, info: VersionInfo) {
        scope.launch {
            toast(activity, "开始下载新版本…")
            try {
                // Only the download runs on the IO dispatcher. The install step runs on whatever
                // dispatcher the caller's scope uses.
                val file = withContext(Dispatchers.IO) { downloadApk(activity, info.downloadUrl) }
                if (file == null) {
                    toast(activity, "下载失败（可能网络不稳），请重试")
                    return@launch
                }
                toast(activity, "下载完成，正在安装…")
                installApk(activity, file)
            } catch (e: Exception) {
                toast(activity, "升级失败：${e.message}")
            }
        }
    }

    /** 流式下载 APK 到应用外部 Downloads 目录（不可用时 cacheDir），返回最终 File；失败 null。 */
    private fun downloadApk(context: Context, url: String): File? {
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 120_000
                instanceFollowRedirects = true
            }
            conn.connect()
            // Only an exact 200 counts as success. Redirects are followed first, but any other
            // final status returns null.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return null
            }
            // The value is -1 when the server sends no Content-Length. In that case only the
            // empty-file check below applies.
            val total = conn.contentLengthLong   // -1 if unknown

            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
            val out = File(dir, APK_NAME)
            // 先删除旧的 APK
            if (out.exists()) out.delete()
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n == -1) break
                        output.write(buf, 0, n)
                    }
                    output.flush()
                }
            }
            conn.disconnect()
            // 长度与 Content-Length 不符或文件为空都视为下载失败
            if (total > 0 && out.length() != total) {
                out.delete(); return null
            }
            if (out.length() <= 0L) {
                out.delete(); return null
            }
            out
        } catch (_: Exception) {
            null
        }
    }

    private fun installApk(activity: Activity, apkFile: File) {
        try {
            // ── ① APK 包是否完整可解析：getPackageArchiveInfo 返回 null = apk 损坏/不完整 ──
            if (activity.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0) == null) {
                toast(activity, "安装包损坏，请重新下载"); return
            }

            // ── ② 签名一致校验：签名不一致或拿不到签名时都拒装 ──
            val signatureMatches = try {
                @Suppress("DEPRECATION")
                val selfSigs = activity.packageManager.getPackageInfo(
                    activity.packageName, PackageManager.GET_SIGNATURES
                )?.signatures
                @Suppress("DEPRECATION")
                val incomingSigs = activity.packageManager.getPackageArchiveInfo(
                    apkFile.absolutePath, PackageManager.GET_SIGNATURES
                )?.signatures
                val selfSig = selfSigs?.firstOrNull()?.toByteArray()
                val incomingSig = incomingSigs?.firstOrNull()?.toByteArray()
                if (selfSig == null || incomingSig == null) {
                    null
                } else {
                    java.util.Arrays.equals(selfSig, incomingSig)
                }
            } catch (_: Exception) { null }
            // An unreadable signature is treated as a refusal, just like a mismatch, but it gets
            // its own message.
            if (signatureMatches == null) {
                toast(activity, "无法校验安装包签名，请重新下载")
                return
            }
            if (!signatureMatches) {
                toast(activity, "签名不一致，请先卸载旧版本再安装")
                return
            }

            // Android 8+ 需用户允许本应用「安装未知应用」
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without this permission the app opens its own install-sources settings page and
                // returns. The user has to tap upgrade again after granting it.
                if (!activity.packageManager.canRequestPackageInstalls()) {
                    toast(activity, "请先允许本应用「安装未知应用」")
                    try {
                        activity.startActivity(
                            Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                .setData(Uri.parse("package:${activity.packageName}"))
                        )
                    } catch (_: Exception) {
                        toast(activity, "请到系统设置里开启安装权限")
                    }
                    return
                }
            }

            // The authority must match a FileProvider declared with this name. If none matches,
            // the exception is caught below and shown as an install failure.
            val apkUri = FileProvider.getUriForFile(
                activity, "${activity.packageName}.fileprovider", apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK lets the installer start in its own task. READ_URI_PERMISSION lets it
                // read the content URI that backs the file.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            toast(activity, "安装失败，请手动安装：${e.message}")
        }
    }

    private fun toast(activity: Activity, msg: String) {
        try {
            // Posting to the main looper lets this be called from any thread, including
            // IO-dispatched coroutine code.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) { }
    }
}
