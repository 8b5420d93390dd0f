/*
 * The serializable play list and playback settings of one floating player, which the window reads
 * and updates as it plays.
 */
package com.talrolio.moboplayer.android.nil.library;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The state of one floating player: its play list and how it plays. Serializable, so it can be
 * passed as a single object.
 */
public class PlayerStateData implements Serializable{
	/** Each entry is a LocalVideoData. */
	public ArrayList<Object> dataList=new ArrayList<Object>();
	public int currentIndex=0;
	public String currentPath=null;
	public String params=null;
	public boolean playBackground=false;
	public boolean isSaveSize=false;
	public boolean isPlayAfterScreenOff=false;
	/**
	 * As the tests expect: 0 plays through and closes after the last item, 1 wraps round, 2 picks
	 * at random, 3 repeats the item, 4 repeats a section and 5 closes after one item.
	 */
	public int playerLoopMode=0;
	/** The section that loop mode 4 repeats, in seconds. */
	public int recyle_partly_start_time=0;
	public int recyle_partly_end_time=0;
	/** 0 plays once the player is prepared; any other value keeps it paused. */
	public int playerState=0;
	public float playSpeed=1.0f;
}
