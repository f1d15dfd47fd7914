/*
 * Initializes the app updater once, when the application process starts.
 */
package com.bralerex.disp

import android.app.Application

class Rius24App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppUpdater.init(this)
    }
}
