/*
 * Builds a Telemetry for the given application from a suspend context.
 */
package dev.jalnonex.encbench

import android.app.Application

internal suspend fun createTelemetry(app: Application): Telemetry = Telemetry(app)
