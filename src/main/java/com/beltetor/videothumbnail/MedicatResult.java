package com.beltetor.videothumbnail;

/**
 * Counts only ever increase, so a reused instance adds up across calls.
 */
public class MedicatResult
{
	public static final int SUCCESS = 0;
	public static final int INVALID_PARAMS = 1;
	public static final int DATABASE_ERROR = 2;

	public int code;
	public String description;
	public int fullCount = 0;	// media found
	public int thumbCount = 0;	// existing thumb found for media
	public int createCount = 0;	// no thumb existed, thumb creation requested from the media store
	
}
