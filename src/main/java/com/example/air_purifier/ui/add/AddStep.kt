package com.example.air_purifier.ui.add

/**
 * 添加设备的四步向导（选类型 → 选模式 → 配网 → 最终配置）。
 */
internal enum class AddStep { SELECT_TYPE, SELECT_MODE, PROVISION, CONFIGURE }
