/*
 * Re-renders the connection UI whenever any of five ServiceState flows emits; bgLocationOk and
 * batteryOk are re-checked only on those emissions.
 */
package com.zenmelin.driver

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

internal suspend fun MainActivity.observeConnection() {
    combine(
        ServiceState.connected, ServiceState.queued, ServiceState.lastSpeed,
        ServiceState.lastUpdate, ServiceState.locationServicesOn,
    ) { conn, queued, speed, last, servicesOn ->
        MainActivity.Ui(conn, queued, speed, last, servicesOn, bgLocationOk(), batteryOk())
    }.collect { renderConnectionUi() }
}
