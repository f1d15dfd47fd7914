/*
 * Two-state building health result returned by BuildingMapStatus.health.
 */
package com.bralerex.disp

enum class BuildingMapHealth {
    Red,
    Green,
}
