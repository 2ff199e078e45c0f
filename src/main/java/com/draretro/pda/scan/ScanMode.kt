/*
 * Names the hardware scan channel modes that are saved by name in settings. The companion parses
 * stored text case-insensitively, falling back to AUTO. It also supplies labels and descriptions
 * for the settings screen, and predicates saying which listeners a mode needs.
 */
package com.draretro.pda.scan

/**
 * 硬件扫码通道模式。
 *
 * 默认 [AUTO]：广播 + 按键两条通道同时监听；
 * 要锁定某道再用 BROADCAST/KEYBOARD。MANUAL 关闭硬件通道，只手动键入。
 */
enum class ScanMode {
    /** 广播 + 物理按键同时监听（默认） */
    AUTO,

    /** 仅接收扫码器广播 */
    BROADCAST,

    /** 仅物理键盘枪输入 */
    KEYBOARD,

    /** 仅手动键入 */
    MANUAL;

    companion object {
        /**
         * For example, " broadcast " gives BROADCAST, while null or unknown text gives AUTO.
         */
        fun from(value: String?): ScanMode =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: AUTO

        /** 设置页下拉的全部模式（按名称保存到 Settings.scanMode）。 */
        val ALL: List<String> = entries.map { it.name }

        /**
         * Parses first, so unknown text is labelled as AUTO.
         */
        fun label(value: String) = label(from(value))

        fun label(m: ScanMode) = when (m) {
            AUTO -> "自动模式（推荐）"
            BROADCAST -> ""
            KEYBOARD -> ""
            MANUAL -> ""
        }

        fun description(m: ScanMode) = when (m) {
            AUTO -> "广播 + 按键两条通道同时监听，按机器实际输出自动生效，不用挑机型。"

            BROADCAST -> "只收扫码服务的广播（已确认本机走广播时选它）。"

            KEYBOARD -> ""

            MANUAL -> "彻底关闭扫码枪输入，只接受手动键入（补录或扫码枪坏了时用）。"
        }

        /** MANUAL 之外的模式会用到硬件扫码（广播/键枪） */
        fun usesHardware(m: ScanMode): Boolean = m != MANUAL

        /** 接收扫码器广播的模式 */
        fun usesBroadcast(m: ScanMode): Boolean = m == AUTO || m == BROADCAST

        /** 接收物理键盘枪按键的模式 */
        fun usesKeys(m: ScanMode): Boolean = m == AUTO || m == KEYBOARD
    }
}
