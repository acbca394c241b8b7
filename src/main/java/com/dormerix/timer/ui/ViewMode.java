/*
 * Enumerates the view modes; the constants carry no fields or behavior.
 */
package com.dormerix.timer.ui;

public enum ViewMode {
  Login,
  SelectEvent,
  Registration,
  Timing,
  Results,
  TimingRegAndResults,
  Volunteers;
}
