// Stand-in for the edge host's SDK: date formatting.
package com.sap.dep.util;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class DateUtility {
  private static final DateTimeFormatter ISO_8601 =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

  private DateUtility() {
  }

  public static String convertDateToISO8601FormatString(Date date) {
    return ISO_8601.format(date.toInstant());
  }
}
