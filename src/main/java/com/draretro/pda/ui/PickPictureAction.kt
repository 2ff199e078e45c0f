/*
 * Opens the content picker through the launcher, filtered by MIME type.
 */
package com.draretro.pda.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickPictureAction(
    private val pickPic: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pickPic.launch("image/*")
    }
}
