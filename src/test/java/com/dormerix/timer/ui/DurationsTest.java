/*
 * Checks that what Durations.humanReadableFormat prints, in both of its formats, parses back
 * through ParsedTime to the same milliseconds, and that stray dots make a time invalid.
 */
package com.dormerix.timer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class DurationsTest {
  private static int readBack(String typed) {
    return new ParsedTime(typed).parse().getTimeMS();
  }

  @Test
  void whatDurationsPrintsParsedTimeReadsBack() {
    // Covers zero, whole seconds, a fraction, over a minute, and over an hour with and without
    // leftover milliseconds: 3600005 is one hour plus 5 ms.
    for (int ms : new int[] {0, 2000, 45123, 62500, 3750000, 3600005}) {
      assertEquals(ms, readBack(Durations.humanReadableFormat(ms, Durations.Format.SingleNumber)));
      assertEquals(ms, readBack(Durations.humanReadableFormat(ms, Durations.Format.HMS)));
    }
    assertEquals("45.123", Durations.humanReadableFormat(45123, Durations.Format.SingleNumber));
    assertEquals("1h 2m 30s", Durations.humanReadableFormat(3750000, Durations.Format.HMS));
  }

  @Test
  void hoursMinutesAndSecondsAreReadInTheirOwnUnits() {
    assertEquals(3750000, readBack("1:02:30"));
    // One minute plus 2.5 seconds: 60000 + 2500 = 62500 ms.
    assertEquals(62500, readBack("1:02.5"));
  }

  @Test
  void aStrayDotMakesTheTimeInvalid() {
    assertFalse(new ParsedTime(".").parse().isValid());
    assertFalse(new ParsedTime("45..1").parse().isValid());
  }
}
