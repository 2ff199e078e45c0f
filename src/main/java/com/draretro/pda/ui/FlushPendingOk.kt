package com.draretro.pda.ui

import android.content.Context

import androidx.compose.runtime.MutableState

/** Flush pending offline entries and return flushPending's result. */
suspend fun flushPendingOk(ctx: Context, pendingCount: MutableState<Int>): Int =
    flushPending(ctx, pendingCount)
