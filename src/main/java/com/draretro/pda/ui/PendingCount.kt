package com.draretro.pda.ui

import android.content.Context

import com.draretro.pda.core.OfflineStore

/** Number of entries pending in the offline store. */
fun pendingCount(ctx: Context): Int = OfflineStore.pendingCount(ctx)
