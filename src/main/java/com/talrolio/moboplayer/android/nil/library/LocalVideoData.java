/*
 * A serializable per-file record held in PlayerStateData.dataList: the file's path plus the resume
 * point, decode mode and track choices reused when the file is reopened.
 */
package com.talrolio.moboplayer.android.nil.library;

import java.io.Serializable;

/**
 * One item of the play list.
 */
public class LocalVideoData implements Serializable{
	public String absPath=null;
	/** Where playback last stopped, in seconds. */
	public int lastEndTime=0;
	/** -1 until a decode mode is chosen for this item. */
	public int lastDecodeMode=-1;
	public int soundTrackSelectedIndex=0;
	public int subtitleSelectedIndex=0;
	public int decodePriority=0;
}
