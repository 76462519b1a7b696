// Stand-in for the platform's common library: reads ISO dates and date-times
// (2024-05-01, 2024-05-01T10:00:00, 2024-05-01T10:00:00Z, 2024-05-01T10:00:00+02:00).
// Times without an offset are UTC.
package com.draleto.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    public static Date getDateFromString(String text) {
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException notWithOffset) {
            try {
                return Date.from(LocalDateTime.parse(text).toInstant(ZoneOffset.UTC));
            } catch (DateTimeParseException notDateTime) {
                try {
                    return Date.from(LocalDate.parse(text).atStartOfDay().toInstant(ZoneOffset.UTC));
                } catch (DateTimeParseException notDate) {
                    return null;
                }
            }
        }
    }
}
