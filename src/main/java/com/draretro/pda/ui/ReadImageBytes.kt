/*
 * Reads the bytes behind a content URI through the image utility and passes its nullable result
 * on.
 */
package com.draretro.pda.ui

import android.content.Context
import android.net.Uri

import com.draretro.pda.core.ImageUtil

internal suspend fun readImageBytes(ctx: Context, uri: Uri): ByteArray? = ImageUtil.readBytes(ctx, uri)
