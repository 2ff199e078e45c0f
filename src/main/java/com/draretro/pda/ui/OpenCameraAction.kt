/*
 * Launches the camera capture contract for a Uri and reports any launch failure as an error
 * message.
 */
package com.draretro.pda.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.draretro.pda.core.ImageUtil

import java.io.File

internal class OpenCameraAction(
    private val takePic: ManagedActivityResultLauncher<Uri, Boolean>,
    private val ctx: Context,
    private val cameraFile: File,
    private val msgState: MutableState<String>,
    private val errState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The Uri comes from ImageUtil.cameraUri for cameraFile; if building it or launching
        // throws, say shows the exception message with the error flag set instead of letting the
        // exception escape the click.
        try { takePic.launch(ImageUtil.cameraUri(ctx, cameraFile)) }
        catch (e: Exception) { say(msgState, errState, "打不开相机：${e.message}", true) }
    }
}
