package com.zenmelin.driver

import android.app.Application

class DriverApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The recorder comes first, so crumbs from the earliest start are kept.
        FlightRecorder.init(this)
        AppVisibility.register(this)
    }
}
