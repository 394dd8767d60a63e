/*
 * Lists each phase of loading, expanding and saving a playlist together with its outcomes, plus
 * UNKNOWN.
 */
package com.telnoria.happy_asmara_full_album;

/**
 * The state of the playlist managers' tasks, saved by name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
