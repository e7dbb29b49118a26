package com.mivorio.dev844351.app981088;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE. The names are stored in preferences
 * and sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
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
