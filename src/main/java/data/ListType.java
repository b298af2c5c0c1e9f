/*
 * Scheduling kinds a List can have; fromJson derives one for each entry.
 */
package data;

public enum ListType {GENERAL, SPECIFIC, RECURRING}
