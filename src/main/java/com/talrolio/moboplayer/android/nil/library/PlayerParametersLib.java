/*
 * Collects player options as key and integer pairs and renders them as one comma-separated string
 * of key:value entries. A shared instance comes from a lazily created static accessor, but the
 * public constructor also allows separate instances, and reset empties the collected values.
 */
package com.talrolio.moboplayer.android.nil.library;

import java.util.HashMap;
import java.util.Iterator;

public class PlayerParametersLib {

	public static final String audioIndex = "audioIndex";
	public static final String subtitleIndex = "subtitleIndex";
	public static final String audioOnly = "audioOnly";
	public static final String mediacodecDecode = "mediacodecDecode";
	public static final String cpuCount = "cpuCount";
	public static final String bufferTime = "bufferTime";
	public static final String probeSize = "probeSize";
	public static final String decodePriority = "decodePriority";
	public static final String isLive = "isLive";
	public static final String downloadingPlaying = "downloadingPlaying";
	public static final String dropInvalidFrame = "dropInvalidFrame";
	public static final String timeout = "timeout";

	private HashMap<String, Object> parameterMap = new HashMap<String, Object>();

	private static PlayerParametersLib mPlayerParametersLib = null;

	public static PlayerParametersLib getInstance() {
		if (mPlayerParametersLib == null) {
			mPlayerParametersLib = new PlayerParametersLib();
		}
		return mPlayerParametersLib;
	}

	public void reset() {
		parameterMap.clear();
	}

	public PlayerParametersLib() {

	}

	/**
	 * Setting a key again overwrites the earlier value, so each key appears at most once in the
	 * output.
	 */
	public void set(String key, int value) {
		parameterMap.put(key, value);
	}

	public String getParameters() {
		String params = "";
		// Entries come out in HashMap iteration order, which need not match the order they were
		// set.
		Iterator<String> iter = parameterMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Object value = parameterMap.get(key);
			if (value != null) {
				params += key + ":" + value.toString() + ",";
			}
		}
		// Drops only the trailing separator: entries a:1 and b:2 give "a:1,b:2", and an empty map
		// leaves an empty string.
		if (params.contains(",")) {
			params = params.substring(0, params.lastIndexOf(","));
		}
		return params;
	}
}
