package mellevex.types.date;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DICOM date (DA, YYYYMMDD) or date and time (DT, YYYYMMDDHH[MM[SS[.FFFFFF]]][&amp;ZZXX]).
 * Without an offset the value is in the server's time zone.
 */
public class TimeStamp {
  static final Pattern DT = Pattern.compile(
      "(\\d{4})(\\d{2})(\\d{2})(?:(\\d{2})(\\d{2})?(\\d{2})?(?:\\.(\\d{1,6}))?)?([+-]\\d{4})?");
  static final DateTimeFormatter DA_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
  static final DateTimeFormatter TM_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

  ZonedDateTime m_value;
  boolean m_hasTime;

  /**
   * @param dicom a DA or DT value; null, empty or malformed gives an invalid time stamp
   */
  public TimeStamp(String dicom) {
    Matcher m = dicom == null ? null : DT.matcher(dicom.trim());
    if (m == null || !m.matches()) return;
    try {
      LocalDate date = LocalDate.of(num(m.group(1)), num(m.group(2)), num(m.group(3)));
      m_hasTime = m.group(4) != null;
      LocalTime time = LocalTime.MIDNIGHT;
      if (m_hasTime) {
        String frac = m.group(7) == null ? "0" : (m.group(7) + "00000").substring(0, 6);
        time = LocalTime.of(num(m.group(4)), num(m.group(5)), num(m.group(6)), num(frac) * 1000);
      }
      ZoneId zone = m.group(8) == null ? ZoneId.systemDefault() : ZoneOffset.of(m.group(8));
      m_value = ZonedDateTime.of(LocalDateTime.of(date, time), zone);
    } catch (DateTimeException e) {
      m_value = null;
    }
  }

  private static int num(String s) {
    return s == null ? 0 : Integer.parseInt(s);
  }

  public boolean isValid() {
    return m_value != null;
  }

  public boolean hasTime() {
    return m_hasTime;
  }

  /**
   * Moves a date and time to another time zone: a zone id such as Europe/Vienna or an offset
   * such as +0100. A date alone, an invalid value or an unknown zone stays as it is.
   */
  public void convertTo(String timezone) {
    if (m_value == null || !m_hasTime) return;
    try {
      m_value = m_value.withZoneSameInstant(ZoneId.of(timezone));
    } catch (DateTimeException e) {
      // unknown zone: keep the value
    }
  }

  /**
   * @return the date as YYYYMMDD, or null if invalid
   */
  public String getDA() {
    return m_value == null ? null : m_value.format(DA_FORMAT);
  }

  /**
   * @return the time as HHMMSS, or null if invalid
   */
  public String getTM() {
    return m_value == null ? null : m_value.format(TM_FORMAT);
  }
}
