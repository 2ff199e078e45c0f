package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.draretro.pda.core.Api

/** 提交清单（异步）：把收集的明细连同供应商/备注（去掉首尾空白）一并提交。 */
internal suspend fun submitInbound(
    items: List<Api.InboundItem>,
    fSupplier: MutableState<String>,
    fInboundNote: MutableState<String>
): Pair<JsonObject?, String> =
    Api.submitAcceptance(fSupplier.value.trim(), fInboundNote.value.trim(), items)
