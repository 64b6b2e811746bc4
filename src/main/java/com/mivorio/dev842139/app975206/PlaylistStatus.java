package com.mivorio.dev842139.app975206;

/**
 * What a playlist manager last did with its playlist; kept by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Kept by name, so renaming a constant loses a saved status.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
