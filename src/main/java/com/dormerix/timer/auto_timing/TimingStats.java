/*
 * Immutable record holding a count of cars started, for timing statistics.
 */
package com.dormerix.timer.auto_timing;

public record TimingStats (int carsStarted) {}
