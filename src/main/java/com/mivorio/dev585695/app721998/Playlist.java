/*
 * Holds an ordered list of tracks with a cursor that next() and previous() move according to the
 * repeat and shuffle modes, plus the feed details shown with it. PlaylistBuilder makes a list from
 * parallel string arrays and fetches each podcast feed into one track per episode. PlaylistLoader
 * writes a list as JSON to private storage and reads it back. In shuffle mode the cursor still
 * holds a track index, while playOrder maps play positions to indexes and is rebuilt whenever its
 * length no longer matches the list. Builders and loaders keep volatile flags so other threads can
 * watch or cancel their work.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A list of tracks with a cursor (the current index), repeat and shuffle modes, and the details
 * a podcast feed gives. Lists come from {@link PlaylistBuilder} or from a file read by
 * {@link PlaylistLoader}.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC: built from the app's resource arrays. */
	public enum PlaylistSource { AUTOMATIC }

	/** Why the cursor moves on: the user, the end of a track, or a track that failed. */
	public enum AdvanceReason { MANUAL, COMPLETED, FAILED }

	/**
	 * Identity used by isSameList and isEqualTo; it may be null, and two lists with null ids count
	 * as the same list.
	 */
	public String id;
	public String title;
	public String creator;
	public String location;
	public String info;
	public String image;
	/** Folder under assets/ of the asset tracks; null or empty means the assets root. */
	public String assetFolder;
	public String activityClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Read by PlaylistAdapter to label the current row as playing or paused.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Stored as given by the constructor, not copied, so later changes the caller makes to that
	 * list show through here.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; next() and previous() then start at play-order position 0.
	 */
	private int currentIndex = -1;
	/** The shuffled play order (track indexes); null until shuffle() runs. */
	private int[] playOrder;

	/**
	 * Package-private: lists come from PlaylistBuilder.build and PlaylistLoader.toPlaylist, and
	 * both pass in newly made lists.
	 */
	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
	}

	/** True when the track types name a podcast feed, which the manager expands. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		// Scans only up to the shorter of the two arrays, so a podcast type with no matching file
		// entry does not count; no feed is fetched here.
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public static void debugLog() {
		Log.d(TAG, "Merging a playlist into the player");
	}

	public int size() {
		return items.size();
	}

	/**
	 * Out-of-range indexes, including the -1 cursor, give null instead of throwing.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** A valid index or -1; other values are ignored. */
	public void setCurrentIndex(int index) {
		// Example with 3 tracks: 2 or -1 are stored, but 3 or -5 leave the cursor unchanged. In
		// shuffle mode the play order is kept, so next() continues from wherever the new index
		// sits in it.
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * Returns the first track for which isSameTrack holds, or -1; later duplicates are never
	 * found.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Tracks with a null uri are skipped, and a null argument matches nothing because
			// equals(null) is false.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list: the same id. */
	public boolean isSameList(Playlist other) {
		// Compares ids only, so two lists with the same id but different tracks count as the same
		// list.
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean isSameInstance(Playlist other) {
		return other == this;
	}

	/** The same list with the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		// Not an override of equals, so hashCode and collections are unaffected; callers must call
		// it by name.
		if (!(other instanceof Playlist) || !isSameList((Playlist) other)) {
			return false;
		}
		Playlist list = (Playlist) other;
		if (list.size() != size()) {
			return false;
		}
		// The sizes are already equal, so list.getItem(i) is never null here.
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameTrack(list.getItem(i))) {
				return false;
			}
		}
		return true;
	}

	/** A new random play order that starts with the current track, which stays current. */
	public void shuffle() {
		// Example with 5 tracks and the cursor on 2: 0, 1, 3 and 4 are shuffled, say to 3, 0, 4,
		// 1, then 2 is put first, giving 2, 3, 0, 4, 1. With no current track (-1), all indexes
		// are shuffled and none is put first.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		// The array's length equals size() at this point, which is what usePlayOrder later checks
		// to detect that tracks were added or removed.
		playOrder = new int[order.size()];
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = order.get(i);
		}
	}

	/**
	 * Moves the cursor to the next track in play order. A completed track with ONE_TRACK repeat
	 * stays current; past the last track the cursor wraps only with ALL_TRACKS. Returns false when
	 * there is no next track (the cursor is left alone).
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Must run before positionOf and indexAt, which read playOrder directly in shuffle mode.
		usePlayOrder();
		// With no current track, the first call lands on play-order position 0 and returns true,
		// even for COMPLETED.
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		// Trace, sequential with 3 tracks and the cursor on 2: position 3 reaches size(), so OFF,
		// or ONE_TRACK on a manual or failed advance, returns false, while ALL_TRACKS wraps to
		// index 0.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves the cursor back in play order; before the first track it wraps only with ALL_TRACKS. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		usePlayOrder();
		if (!isValidIndex(currentIndex)) {
			currentIndex = indexAt(0);
			return true;
		}
		// ONE_TRACK is not checked here, so stepping back always moves unless the cursor is at the
		// first play position.
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// Wraps to the last play position, which in shuffle mode is playOrder[size - 1] and
			// not necessarily the last index.
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private void usePlayOrder() {
		// Also reshuffles when the track count changed since the last shuffle; SEQUENTIAL mode
		// never reads or builds playOrder.
		if (shuffleMode == ShuffleMode.SHUFFLE && (playOrder == null || playOrder.length != items.size())) {
			shuffle();
		}
	}

	/**
	 * Maps a track index to its place in play order; in sequential mode both are the same number.
	 * An index that is not in playOrder falls back to itself.
	 */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int i = 0; i < playOrder.length; i++) {
				if (playOrder[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	/**
	 * The inverse of positionOf: it turns a play position into a track index.
	 */
	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files. The time a copy was written
	 * is its file's modification time.
	 */
	public static class PlaylistLoader {
		public enum StoreAction { NONE, CANCEL }

		/** Set to CANCEL from another thread to stop a load. Saves ignore it. */
		public volatile StoreAction storeAction = StoreAction.NONE;
		/** When the loaded copy was written, in ms since the epoch. */
		public long timestamp;

		/**
		 * Null when the loader was made only for loading; save() then throws.
		 */
		private final Playlist playlist;
		/**
		 * Set only by a load that parsed; a cancelled or failed load leaves the earlier value in
		 * place, so toPlaylist returns null if nothing was ever parsed.
		 */
		private JSONObject json;
		/**
		 * These volatile flags let another thread poll isLoading, isSaving and hasFailed while the
		 * work runs on a worker thread.
		 */
		private volatile boolean loading;
		private volatile boolean saving;
		private volatile boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; unreadable JSON sets hasFailed(). */
		public void load(Context context, String filename) throws IOException {
			loading = true;
			try {
				// getFileStreamPath only names the file in the app's private directory; its time
				// is read after the whole text has been read.
				File file = context.getFileStreamPath(filename);
				StringBuilder text = new StringBuilder();
				try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
					char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						// Checked once per 4096-char chunk; a cancel returns early, leaving json
						// and timestamp as they were and hasFailed false, and try-with-resources
						// still closes the reader.
						if (isCancelled()) {
							return;
						}
						text.append(buffer, 0, count);
					}
				}
				timestamp = file.lastModified();
				json = new JSONObject(text.toString());
			} catch (JSONException e) {
				// Only bad JSON is caught here; IOExceptions, including a missing file, go to the
				// caller. failed is never reset, so once set it stays set on this loader.
				failed = true;
			} finally {
				// Cleared on every exit path: normal end, cancel or exception.
				loading = false;
			}
		}

		public void save(Context context, String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("No playlist to save");
			}
			saving = true;
			// MODE_PRIVATE replaces any earlier copy of the file rather than appending to it.
			try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				writer.write(toJson(playlist).toString());
			} catch (JSONException e) {
				// Wrapped so that callers of save handle a single exception type.
				throw new IOException(e);
			} finally {
				saving = false;
			}
		}

		/** The loaded list, or null when nothing was loaded. */
		public Playlist toPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			List<AudioItem> tracks = new ArrayList<>();
			// A missing or non-array tracks value gives an empty list, and entries that are not
			// objects are skipped.
			JSONArray array = json.optJSONArray("tracks");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject track = array.optJSONObject(i);
				if (track == null) {
					continue;
				}
				AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"),
						AudioItem.TrackType.fromWord(text(track, "type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.albumArtist = text(track, "albumArtist");
				item.year = text(track, "year");
				tracks.add(item);
			}
			Playlist list = new Playlist(text(json, "id"), tracks);
			list.title = text(json, "title");
			list.creator = text(json, "creator");
			list.location = text(json, "location");
			list.info = text(json, "info");
			list.image = text(json, "image");
			list.assetFolder = text(json, "assetFolder");
			list.activityClassName = text(json, "activityClassName");
			// valueOf throws IllegalArgumentException for a name that is not an enum constant, so
			// the stored names must match the constants exactly.
			list.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			return list;
		}

		private static JSONObject toJson(Playlist list) throws JSONException {
			JSONArray tracks = new JSONArray();
			// Null fields are left out, because org.json's put removes a key whose value is null;
			// text() then reads those absent keys back as null.
			for (AudioItem item : list.items) {
				tracks.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("albumArtist", item.albumArtist)
						.put("year", item.year)
						.put("type", item.type.word));
			}
			return new JSONObject()
					.put("id", list.id)
					.put("title", list.title)
					.put("creator", list.creator)
					.put("location", list.location)
					.put("info", list.info)
					.put("image", list.image)
					.put("assetFolder", list.assetFolder)
					.put("activityClassName", list.activityClassName)
					.put("source", list.source.name())
					.put("repeatMode", list.repeatMode.name())
					.put("shuffleMode", list.shuffleMode.name())
					.put("tracks", tracks);
		}

		/**
		 * isNull is true both for a missing key and for an explicit JSON null, so either one
		 * becomes null and never the string "null".
		 */
		private static String text(JSONObject object, String key) {
			return object.isNull(key) ? null : object.optString(key);
		}

		public boolean isCancelled() {
			return storeAction == StoreAction.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
	 * types). A podcast entry is fetched and becomes one track per episode with an enclosure, so
	 * lists holding one are built on a worker thread; cancel() stops between entries.
	 */
	public static class PlaylistBuilder {
		public String playlistId;
		public String title;
		public String creator;
		public String location;
		public String info;
		public String image;
		public String activityClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Grows across addTracks calls; build() copies it, so later additions do not change lists
		 * that were already built.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * started is set by the first addTracks call and never cleared; running covers only the
		 * addTracks loop; failed means a feed could not be read.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			try {
				// files sets the count; a missing title, description or type becomes an empty
				// string through entry(). A cancel stops before the next entry and, inside a feed,
				// before the next feed item.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry(trackTypes, i));
					if (type == AudioItem.TrackType.PODCAST) {
						// This makes a network fetch on the calling thread, which is why lists
						// with podcasts are built on a worker thread.
						addFeed(files[i]);
					} else {
						tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
			} finally {
				// Cleared even when addFeed throws a runtime exception.
				running = false;
			}
			return this;
		}

		/** The list, or null when a feed could not be fetched or read. */
		public Playlist build() {
			// One unreadable feed discards the whole list, including the tracks from every other
			// entry.
			if (failed) {
				return null;
			}
			Playlist list = new Playlist(playlistId, new ArrayList<>(tracks));
			list.title = title;
			list.creator = creator;
			list.location = location;
			list.info = info;
			list.image = image;
			list.activityClassName = activityClassName;
			list.source = source;
			list.shuffleMode = shuffleMode;
			list.repeatMode = repeatMode;
			return list;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isStarted() {
			return started;
		}

		private static String entry(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		/**
		 * Reads an RSS 2.0 feed: each item with an enclosure becomes a file track; the channel's
		 * author, link, description and image fill the list's details that are still empty.
		 */
		private void addFeed(String feedUrl) {
			HttpURLConnection connection = null;
			try {
				// Each request waits at most 15 s to connect and 15 s per read. A non-200 answer
				// becomes an IOException, so the catch below marks the build as failed.
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
				}
				Element channel;
				try (InputStream in = connection.getInputStream()) {
					// The default DocumentBuilderFactory is not namespace-aware, so names such as
					// itunes:author are matched by their prefixed text.
					channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getDocumentElement(), "channel");
				}
				if (channel == null) {
					throw new IOException("No RSS channel in " + feedUrl);
				}
				// Only details the caller left null are taken from the feed, so with several feeds
				// the first one that has a value wins. The creator tries itunes:author first, then
				// managingEditor.
				if (creator == null) {
					creator = childText(channel, "itunes:author");
				}
				if (creator == null) {
					creator = childText(channel, "managingEditor");
				}
				if (location == null) {
					location = childText(channel, "link");
				}
				if (info == null) {
					info = childText(channel, "description");
				}
				if (image == null) {
					// child() returns null when there is no image element and childText accepts a
					// null parent, so a missing image leaves image null.
					image = childText(child(channel, "image"), "url");
				}
				NodeList entries = channel.getChildNodes();
				for (int i = 0; i < entries.getLength() && !cancelled; i++) {
					Node node = entries.item(i);
					// Only direct children named item count; text and comment nodes have other
					// names, so the cast to Element only ever sees elements.
					Element enclosure = "item".equals(node.getNodeName()) ? child((Element) node, "enclosure") : null;
					// getAttribute returns an empty string for a missing attribute, so items
					// without an enclosure url are skipped.
					if (enclosure != null && enclosure.getAttribute("url").length() > 0) {
						tracks.add(new AudioItem(enclosure.getAttribute("url"), childText((Element) node, "title"),
								childText((Element) node, "description"), AudioItem.TrackType.FILE));
					}
				}
			} catch (IOException | ParserConfigurationException | SAXException e) {
				Log.w(TAG, "Feed not read: " + feedUrl, e);
				// Tracks already added from this feed stay in the list, but build() returns null
				// anyway.
				failed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * Returns the first direct child element with that name and ignores deeper descendants; a
		 * null parent gives null.
		 */
		private static Element child(Element parent, String name) {
			if (parent != null) {
				for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element && name.equals(node.getNodeName())) {
						return (Element) node;
					}
				}
			}
			return null;
		}

		private static String childText(Element parent, String name) {
			Element element = child(parent, name);
			// The text is trimmed, so whitespace and line breaks around a value in the feed are
			// dropped.
			return element == null ? null : element.getTextContent().trim();
		}
	}
}
