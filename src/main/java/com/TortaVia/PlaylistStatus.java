package com.TortaVia;

/**
 * The status of a playlist manager's last job. The managers store it by name in their
 * preferences and send the name in their broadcasts. ERROR_* and CANCELLED_* end a job without a
 * list; the others tell how far the job got.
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
