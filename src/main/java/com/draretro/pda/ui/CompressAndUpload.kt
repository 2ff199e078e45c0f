package com.draretro.pda.ui

import com.draretro.pda.core.Api
import com.draretro.pda.core.ImageUtil

/**
 * 压缩 → 上传 → 取地址。返回 (地址, 原因, 本次字节数)。
 * 文件名为 "pda_" + 时间戳。
 */
internal suspend fun compressAndUpload(raw: ByteArray): Triple<String?, String, Int> {
    val jpg = ImageUtil.compressJpeg(raw)
    val (path, r) = Api.uploadImage(jpg, "pda_${System.currentTimeMillis()}.jpg")
    // The byte count is the compressed JPEG's size, not the raw photo's.
    return Triple(path, r, jpg.size)
}
