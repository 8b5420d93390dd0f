/*
 * Classifies a media path by its lowercased extension. getDecodeModel maps the listed extensions
 * to hardware decode and all others to software, and checkIsMusic tests the path against an
 * audio-only list.
 */
package com.talrolio.moboplayer.android.nil.library;

import android.content.Context;

import com.talrolio.moboplayer.android.rtmp.MoboVideoView;

/**
 * Chooses a decode mode from the file type: hardware for the types the platform's decoder plays,
 * software for the rest.
 */
public class LocalDecodeModelLib {

	public static final int decode_mode_hard = MoboVideoView.decode_mode_hard;
	public static final int decode_mode_soft = MoboVideoView.decode_mode_soft;

	private static final String[] hardSuffixes = {"mp4", "3gp", "m4v", "webm", "mkv", "ts", "mp3", "m4a", "aac", "ogg", "wav", "flac"};
	private static final String[] musicSuffixes = {"mp3", "m4a", "aac", "ogg", "wav", "flac", "wma", "ape", "amr"};

	public LocalDecodeModelLib(Context context) {
	}

	public int getDecodeModel(String path) {
		if (hasSuffix(path, hardSuffixes)) {
			return decode_mode_hard;
		}
		return decode_mode_soft;
	}

	public static boolean checkIsMusic(String path) {
		return hasSuffix(path, musicSuffixes);
	}

	/**
	 * Matches only after a dot and ignores case: "Clip.MKV" becomes "clip.mkv", ends with ".mkv"
	 * and so is hard, while "clip.avi" matches nothing and is soft.
	 */
	private static boolean hasSuffix(String path, String[] suffixes) {
		String name = path.toLowerCase();
		for (String suffix : suffixes) {
			if (name.endsWith("." + suffix)) {
				return true;
			}
		}
		return false;
	}
}
