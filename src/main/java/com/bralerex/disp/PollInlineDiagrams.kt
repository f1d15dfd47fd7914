package com.bralerex.disp

/**
 * Each call performs exactly one polling pass through the activity.
 */
private suspend fun pollInlineDiagrams(activity: DevicesActivity) { activity.pollInlineDiagramsOnce() }
