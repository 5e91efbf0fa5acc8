/*
 * Checks how TimeStamp parses compact date, time, fraction and offset strings, converts them
 * between zones and rejects malformed values.
 */
package mellevex.types.date;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimeStampTest {

  @Test
  public void dateTimeConvertedAcrossMidnight() {
    TimeStamp ts = new TimeStamp("20240229233000.25+0100");
    assertTrue(ts.isValid());
    assertTrue(ts.hasTime());
    // 23:30 at +0100 is 22:30 UTC on the same day, and 00:30 of the next day at +0200.
    ts.convertTo("UTC");
    assertEquals("20240229", ts.getDA());
    assertEquals("223000", ts.getTM());
    ts.convertTo("+0200");
    assertEquals("20240301", ts.getDA());
    assertEquals("003000", ts.getTM());
    // An unknown zone name leaves the time as it was.
    ts.convertTo("No/Such_Zone");
    assertEquals("003000", ts.getTM());
  }

  @Test
  public void dateAloneAndShortTimes() {
    TimeStamp da = new TimeStamp("20240105");
    assertTrue(da.isValid());
    assertFalse(da.hasTime());
    da.convertTo("-1200");
    assertEquals("20240105", da.getDA());
    TimeStamp hh = new TimeStamp("2024010509");
    assertTrue(hh.hasTime());
    // An hour given alone is padded with zero minutes and seconds.
    assertEquals("090000", hh.getTM());
  }

  @Test
  public void invalidValues() {
    // Seven digits, month 13, a day past the month's end, hour 25 with minute 60 and a dashed form
    // are each rejected, with a null date.
    for (String s : new String[] { null, "", "2024010", "20241301", "20240230", "20240101256000", "2024-01-01" }) {
      TimeStamp ts = new TimeStamp(s);
      assertFalse(s, ts.isValid());
      assertNull(ts.getDA());
    }
  }
}
