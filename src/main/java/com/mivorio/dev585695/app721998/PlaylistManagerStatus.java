/*
 * Lists the stages of loading, expanding and saving a playlist with each one's outcomes, plus
 * UNKNOWN for no known state.
 */
package com.mivorio.dev585695.app721998;

/**
 * What a PlaylistManager is doing or last did. The names are persisted and broadcast, so they
 * must stay as spelled.
 */
public enum PlaylistManagerStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
