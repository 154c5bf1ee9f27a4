/*
 * Describes one playlist track and carries it between components as a Parcelable. TrackType turns
 * the type words into kinds, and the predicates use that kind to decide how a track is opened,
 * downloaded or shared. isSameTrack judges identity by type, uri and title only. The Parcel
 * constructor reads the fields back in the same order writeToParcel writes them.
 */
package com.mivorio.dev585695.app721998;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type comes from the words of the AudioNNN_track_types
 * arrays: "asset", "file", "stream" and "podcast".
 */
public class AudioItem implements Parcelable {

	/** The kind of a track, named by the word used in the track type arrays. */
	public enum TrackType {
		/** A file bundled in assets/, opened relative to the playlist's assetFolder. */
		ASSET("asset"),
		/** An audio file at a URL; it can be downloaded and its URL shared. */
		FILE("file"),
		/** A live stream URL. */
		STREAM("stream"),
		/** An RSS 2.0 feed, expanded into one FILE track per episode. */
		PODCAST("podcast");

		public final String word;

		TrackType(String word) {
			this.word = word;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** An unknown or missing word gives ASSET. */
		public static TrackType fromWord(String word) {
			for (TrackType type : values()) {
				// A null word is compared as an empty string, and the word is trimmed and compared
				// without case: " Stream " gives STREAM. An empty word matches nothing and falls
				// through to ASSET.
				if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String albumArtist;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null type becomes ASSET, so items built here always have a type, which writeToParcel
		// needs for type.name().
		this.type = type == null ? TrackType.ASSET : type;
	}

	/** A placeholder that is the same track as no real item. */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.ASSET);
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** Network tracks share their URL. */
	public boolean shouldShareUri() {
		return type == TrackType.FILE || type == TrackType.STREAM;
	}

	/** The same uri, type and title. */
	public boolean isSameTrack(AudioItem other) {
		// Description, artist, album and year are ignored. Two null uris or two null titles count
		// as equal.
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSameTrack(AudioItem first, AudioItem second) {
		// A null first item gives false, even when the second is also null.
		return first != null && first.isSameTrack(second);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * The read order must match writeToParcel exactly, so a new field has to be added in both
	 * places at the same position.
	 */
	protected AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		albumArtist = in.readString();
		year = in.readString();
		// valueOf takes the constant name written by name(), such as "FILE", not the lower-case
		// word "file".
		type = TrackType.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(albumArtist);
		out.writeString(year);
		out.writeString(type.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
