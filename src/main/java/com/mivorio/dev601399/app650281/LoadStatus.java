/*
 * Fixed set of load, expand and save states that a playlist manager moves through, each phase with
 * its own error and cancelled outcome.
 */
package com.mivorio.dev601399.app650281;

/**
 * Status of a playlist manager. The names are stored in SharedPreferences and sent in the STATUS
 * extra, so a constant must never be renamed.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
