/*
 * Grouped by operation: UNKNOWN, then loading, expanding and saving outcomes.
 */
package com.CyleRia.AghaniMisrya;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. Managers store it by name(), so a
 * constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
