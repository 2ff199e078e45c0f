/*
 * Reads a chosen image's bytes on the IO dispatcher, then hands them to the upload step with the
 * shared message, error, busy and image states.
 */
package com.draretro.pda.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickPicture(ctx: Context, uri: Uri, msgState: MutableState<String>, errState: MutableState<Boolean>, scope: CoroutineScope, busyState: MutableState<Boolean>, imageState: MutableState<String>) {
    val bytes = withContext(Dispatchers.IO) { readImageBytes(ctx, uri) }
    // A null read shows an error message and returns before any upload starts.
    if (bytes == null) { say(msgState, errState, "读取图片失败", true); return }
    upload(scope, busyState, msgState, errState, imageState, bytes)
}
