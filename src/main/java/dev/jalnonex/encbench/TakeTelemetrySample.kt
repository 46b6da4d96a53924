/*
 * Takes one Telemetry sample by delegating to its sample method.
 */
package dev.jalnonex.encbench

internal suspend fun takeTelemetrySample(telemetry: Telemetry): Telemetry.Sample = telemetry.sample()
