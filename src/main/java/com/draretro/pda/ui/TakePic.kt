/*
 * Reads the captured photo's bytes on the IO dispatcher, then passes them to upload with the
 * caller's scope and its busy, message, error and image-field states.
 */
package com.draretro.pda.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.ImageUtil

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程读取拍好的照片并上传；读取失败时给出提示。 */
internal suspend fun takePic(
    ctx: Context, cameraFile: File, msg: MutableState<String>, err: MutableState<Boolean>,
    scope: CoroutineScope, busy: MutableState<Boolean>,
    fImage: MutableState<String>
) {
    val raw = withContext(Dispatchers.IO) {
        ImageUtil.readBytes(ctx, ImageUtil.cameraUri(ctx, cameraFile))
    }
    // A null result means the photo could not be read, so an error message is shown and upload is
    // skipped.
    if (raw == null) { say(msg, err, "读取照片失败", true); return }
    upload(scope, busy, msg, err, fImage, raw)
}
