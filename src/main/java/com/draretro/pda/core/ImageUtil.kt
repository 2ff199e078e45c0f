/*
 * Prepares a camera capture file and turns picked or captured images into size-bounded JPEG bytes.
 * cameraUri shares the capture file through the app's FileProvider authority, readBytes loads any
 * content Uri, and compressJpeg downscales and re-encodes the result. On failure, readBytes
 * returns null and compressJpeg returns its input unchanged.
 */
package com.draretro.pda.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max

object ImageUtil {
    fun newCameraFile(ctx: Context): File {
        // One fixed file name is used, so each call drops the previous capture.
        val f = File(ctx.cacheDir, "pda_camera.jpg")
        if (f.exists()) f.delete()
        return f
    }

    fun cameraUri(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

    /** 把任意 Uri 读成 ByteArray（自带流关闭） */
    fun readBytes(ctx: Context, uri: Uri): ByteArray? = try {
        ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (_: Exception) {
        null
    }

    /**
     * 把图片按最长边 maxSide、质量 quality 压缩成 JPEG。
     * 解码/压缩失败时原样返回输入字节。
     */
    fun compressJpeg(bytes: ByteArray, maxSide: Int = 1280, quality: Int = 85): ByteArray = try {
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val w = src.width; val h = src.height
        // Example: a 4000x3000 image with maxSide 1280 gets scale 0.32 and becomes 1280x960;
        // smaller images keep scale 1 and are not copied.
        val scale = if (max(w, h) > maxSide) maxSide.toFloat() / max(w, h) else 1f
        val dst = if (scale < 1f)
            Bitmap.createScaledBitmap(src, (w * scale).toInt(), (h * scale).toInt(), true)
        else src
        var q = quality
        var out = ByteArrayOutputStream()
        dst.compress(Bitmap.CompressFormat.JPEG, q, out)
        // 超过 4.5MB 就再降质量重压，质量不低于 40 为止
        while (out.size() > 4_500_000 && q > 40) {
            // From the default quality 85 this tries 70, 55 and 40, then stops even if the output
            // is still too large.
            q -= 15
            out = ByteArrayOutputStream()
            dst.compress(Bitmap.CompressFormat.JPEG, q, out)
        }
        out.toByteArray()
    } catch (_: Exception) {
        bytes
    }
}
