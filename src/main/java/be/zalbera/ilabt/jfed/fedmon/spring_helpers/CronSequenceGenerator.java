/*
 * Wraps Spring's six-field cron parser with a fixed time zone. The next method converts a Date
 * into a zoned time in that zone, asks the parsed expression for the following match and converts
 * back to a Date. This way hours and days are matched against local wall-clock time in the zone
 * rather than UTC.
 */
package be.zalbera.ilabt.jfed.fedmon.spring_helpers;

import org.springframework.scheduling.support.CronExpression;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * A cron expression with seconds ("sec min hour day-of-month month day-of-week"), evaluated in
 * a given time zone, over Spring's {@link CronExpression}.
 */
public class CronSequenceGenerator {
    private final CronExpression expression;
    private final TimeZone timeZone;

    /**
     * @throws IllegalArgumentException when the expression is not valid
     */
    public CronSequenceGenerator(String expression, TimeZone timeZone) {
        this.expression = CronExpression.parse(expression);
        this.timeZone = timeZone;
    }

    /**
     * The first matching time strictly after the given date, or null when the expression never
     * matches (e.g. 31 February).
     */
    @Nullable
    public Date next(Date date) {
        // The zone only affects which wall-clock time the fields are matched against. The result
        // is converted back to an absolute instant, so the Date itself carries no zone.
        ZonedDateTime next = expression.next(ZonedDateTime.ofInstant(date.toInstant(), timeZone.toZoneId()));
        return next == null ? null : Date.from(next.toInstant());
    }
}
