package com.bralerex.disp.api

/**
 * Область диаграммы: одно устройство, пользователь или здание.
 */
enum class DiagramScope {
    /**
     * Declaration order sets ordinal(), so reordering changes ordinal values.
     */
    Device,
    User,
    Building,
}
