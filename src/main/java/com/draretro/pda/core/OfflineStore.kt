/*
 * Persists stocktake data as JSON files in an offline folder under app storage: a cached list per
 * branch, a draft per branch, and one shared queue of submissions waiting to be sent. Loaded rows
 * are passed through safe() before they are returned. Read and write errors are swallowed and
 * yield null, an empty list or false. The queue is read whole, changed in memory and rewritten
 * whole, with idemKey keeping each submission from being queued twice.
 */
package com.draretro.pda.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 离线存储：盘点列表缓存、盘点草稿 + 待提交的盘点队列，均以 JSON 文件保存。
 */
object OfflineStore {

    private const val DIR = "offline"
    private const val PENDING_FILE = "stocktake_pending.json"
    private const val DRAFT_PREFIX = "stocktake_draft_"

    private val gson = Gson()

    private fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { if (!exists()) mkdirs() }
    /**
     * The list file is named by the branch id's hash code, so it depends on String.hashCode rather
     * than on the id text.
     */
    private fun listFile(ctx: Context, branchId: String): File =
        File(dir(ctx), "stocktake_list_${branchId.hashCode()}.json")
    private fun pendingFile(ctx: Context): File = File(dir(ctx), PENDING_FILE)
    /**
     * Characters other than letters, digits, underscore, dot and dash become underscores, so the
     * id can be used as a file name.
     */
    private fun draftFile(ctx: Context, branchId: String): File =
        File(dir(ctx), DRAFT_PREFIX + branchId.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    // ── 草稿缓存 ──
    fun saveStocktakeDraft(ctx: Context, branchId: String, rows: List<Api.StockRow>) {
        runCatching {
            // An empty draft deletes the file instead of writing an empty array, so a later load
            // returns null.
            if (rows.isEmpty()) {
                clearStocktakeDraft(ctx, branchId)
                return
            }
            draftFile(ctx, branchId).writeText(gson.toJson(rows))
        }
    }

    fun loadStocktakeDraft(ctx: Context, branchId: String): List<Api.StockRow>? = runCatching {
        val f = draftFile(ctx, branchId)
        if (!f.exists()) return@runCatching null
        val type = object : TypeToken<List<Api.StockRow>>() {}.type
        // Parse or read errors become null through getOrNull, the same result as a missing file.
        gson.fromJson<List<Api.StockRow>>(f.readText(), type)?.onEach { it.safe() }
    }.getOrNull()

    fun clearStocktakeDraft(ctx: Context, branchId: String) {
        runCatching { draftFile(ctx, branchId).delete() }
    }

    // ── 盘点列表缓存 ──

    fun saveStocktakeList(ctx: Context, branchId: String, rows: List<Api.StockRow>) {
        runCatching { listFile(ctx, branchId).writeText(gson.toJson(rows)) }
    }

    fun loadStocktakeList(ctx: Context, branchId: String): List<Api.StockRow>? = runCatching {
        val f = listFile(ctx, branchId)
        if (!f.exists()) return@runCatching null
        val type = object : TypeToken<List<Api.StockRow>>() {}.type
        gson.fromJson<List<Api.StockRow>>(f.readText(), type)?.onEach { it.safe() }
    }.getOrNull()

    // ── 待提交队列 ──

    data class PendingStocktake(
        val idemKey: String,
        val branchId: String,
        val note: String,
        val createdAt: Long = System.currentTimeMillis(),
        // 已保存的数据里可能缺少该字段，因此允许为 null
        val items: List<Api.StockRow>? = emptyList(),
    )

    private fun readPending(ctx: Context): MutableList<PendingStocktake> {
        return try {
            val f = pendingFile(ctx)
            // A missing queue file and any read or parse error both give an empty mutable list.
            if (!f.exists()) return mutableListOf()
            val type = object : TypeToken<MutableList<PendingStocktake>>() {}.type
            // Gson 反序列化跳过构造器，items 及其中的行都可能为 null，逐条判空后再 safe()
            val parsed = gson.fromJson<MutableList<PendingStocktake>>(f.readText(), type)
            parsed?.onEach { p -> p.items?.forEach { it?.safe() } } ?: mutableListOf()
        } catch (_: Exception) { mutableListOf() }
    }

    /**
     * Returns the Result instead of throwing, so each caller decides whether a failed write
     * matters.
     */
    private fun writePending(ctx: Context, list: List<PendingStocktake>) =
        runCatching { pendingFile(ctx).writeText(gson.toJson(list)) }

    /**
     * A duplicate idemKey returns true without writing. False is returned only when the write
     * throws through getOrThrow.
     */
    fun addPending(ctx: Context, p: PendingStocktake): Boolean = runCatching {
        val list = readPending(ctx)
        if (list.none { it.idemKey == p.idemKey }) {
            list.add(p)
            writePending(ctx, list).getOrThrow()
        }
        true
    }.getOrDefault(false)

    fun listPending(ctx: Context): List<PendingStocktake> = readPending(ctx)

    fun removePending(ctx: Context, idemKey: String) {
        val list = readPending(ctx).filterNot { it.idemKey == idemKey }
        // The write result is ignored, and an unknown key rewrites the queue unchanged.
        writePending(ctx, list)
    }

    fun pendingCount(ctx: Context): Int = readPending(ctx).size
}
