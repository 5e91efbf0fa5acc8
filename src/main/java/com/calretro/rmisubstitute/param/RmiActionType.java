/*
 * Enumerates kinds of action; UNKNOWN comes first, so its ordinal is zero.
 */
package com.calretro.rmisubstitute.param;

public enum RmiActionType {
	UNKNOWN,
	COMPRESS,
	COMPRESS_DATA,
	COPY,
	DELETE,
	EDIT,
	FORWARD,
	NOTIFY,
	PREFETCH,
	PRINT_REP,
	RETRIEVE,
	STOP_SENDING_UPDATES
}
