/*
 * How a RECURRING list repeats: every day, or on listed weekdays.
 */
package data;

public enum RecurringType {
    DAILY, WEEKLY
}
