/*
 * Suspending wrapper that passes the activity to AppUpdater.checkAndApplyFromUser.
 */
package com.bralerex.disp

import android.app.Activity

private suspend fun checkAppUpdate(activity: Activity) {
    AppUpdater.checkAndApplyFromUser(activity)
}
