/*
 * Runs a single diagram-values poll once the page finishes loading.
 */
package com.bralerex.disp

/** Вызывается из WebViewClient.onPageFinished. */
suspend fun DeviceDetailActivity.pollDiagramsOnPageFinished() {
    pollDiagramValuesOnce()
}
