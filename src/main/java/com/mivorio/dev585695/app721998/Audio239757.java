package com.mivorio.dev585695.app721998;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons through onClick, and row taps and long presses from
 * PlaylistAdapter through onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio239757 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    /**
     * One checker is shared by every instance; isParentReachable asks it with this activity and
     * the key "material".
     */
    private static MivorioActivity.ReachabilityChecker sharedHelper = new MivorioActivity.ReachabilityChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio239757_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A dominant colour of -1 means no swatch colour, so the controls keep their background, but
     * the accent is always passed on; applyControlColors treats an accent of -1 the same way and
     * takes the colour from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
	    if (dominantColor != -1) {
		    controlsBgColor = dominantColor;

		    LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
		    if (controls != null) {
			    controls.setBackgroundColor(controlsBgColor);
		    }
	    }

	    applyControlColors(accentColor);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

	/**
	 * "Audio" lower-cased gives the key "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The list the screen shows. onServiceConnected may swap it for the service's own instance
	 * when both are the same list, so later index changes are seen on both sides.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
	 * reapplied by updateTrackInfoViews; 0 opens the dialog at the top.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private MenuItem refreshMenuItem;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Filled by fetchTrackInfo or by the metadata listener in onPrepareDialog, shown by
	 * updateTrackInfoViews and carried across recreation in the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True only for an expandable playlist; onCreateOptionsMenu removes the refresh item when it
	 * is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can start
	 * the progress once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Track whose info is being fetched; non-null from the context-menu choice until the fetch
	 * ends or is cancelled, and saved as "GettingTrackInfo" so onCreate can tell that a fetch was
	 * under way.
	 */
	AudioItem pendingItem;

	/**
	 * The running info task, kept so the loading dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	LoadTask pendingMetadataTask;

	/**
	 * Uri compared by differsFromLastBadHtml, saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the tracks come from the playlist manager. It decides between loading through the
	 * manager and building from resource arrays, and gates onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the service are present; cleared in
	 * onCreate and whenever updatePlaylistView or onServiceConnected acts on it.
	 */
	private boolean autoPlayPending;

	/**
	 * Each code serves both as the runtime permission request code and as the choice of sound,
	 * which requestRingtonePermission and onRequestPermissionsResult map to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_WRITE_FOR_RINGTONE = 1;
	private static final int PERMISSION_WRITE_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

	/**
	 * Both hold the user's choice across the asynchronous permission dialogs and the settings
	 * screen; -1 means nothing pending, and every end path resets them to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Ids of the managed dialogs opened with showDialog and built in onCreateDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int LOAD_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context menu group ids. The menu item's own id carries the track index, so
	 * onContextItemSelected switches on the group and uses the id as the index.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy;
	 * onServiceDisconnected leaves it in place and clears only serviceBound.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheManager cacheManager;

	/**
	 * iconTint is reassigned on every applyControlColors call; accentColor only when an accent is
	 * passed or the toolbar theme is found.
	 */
	private int accentColor = -536870913;
	private int iconTint = -536870913;
	private int controlsBgColor;

	/**
	 * bindPending is set whenever bindService is called and, together with serviceBound, keeps
	 * onStart from binding twice; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	private boolean bindPending = false;
	/**
	 * True while the track info dialog is showing; cleared by its OK button or a cancel, and saved
	 * so onCreate can load the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to setStatusText, stored even when the title view is missing; compared with
	 * the no_track string to decide whether newer text may replace it.
	 */
	private String statusText;

	/**
	 * These flags gate the context menu entries and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each is non-null exactly while registered: onStart registers it and onStop unregisters and
	 * nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	private boolean blinkState = false;

	/**
	 * Created on the main thread along with the activity, so runnables posted from the metadata
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track index from the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation at creation, -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * -1 until onCreate resolves it; used for the app label in fallback share text.
	 */
	int appLabelId = -1;

	/**
	 * Looked up again by updatePlayerControls and nulled in onStop; POSITION_CHANGED handling and
	 * progressUpdater skip their work while it is null.
	 */
	private SeekBar seekBar;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service, the playlist manager and the ringtone service reach this screen only
		// through this local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio239757_activity_title);

        // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null here; updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

	    // Changes to the adapter's content do not change the RecyclerView's own size, so layout
	    // can skip measuring it again.
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppInfo.getResourceId(this);
		}

		// True when a track info fetch was under way before recreation; together with
		// showingTrackInfo it drops the playlist age limit to 0.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restored status text goes into the title view now; updatePlayerControls may replace
			// it once the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// -1 means no track to start. It is read on a fresh start only and consumed once, in
		// updatePlaylistView or onServiceConnected, whichever first has both a playlist and the
		// service.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is busy loading, no new load is started and the screen waits for the
		// manager's broadcast; otherwise the playlist is either loaded through the manager or
		// built at once from the resource arrays.
		if (!Audio239757_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio239757_track_types, R.array.Audio239757_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// While the track info dialog is shown or info is being fetched after recreation,
				// the age limit is 0 instead of one day.
				long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			} else {
				// Fixed playlist: built synchronously from four parallel resource arrays under the
				// same id used by expandPlaylist, with the stored shuffle and repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio239757/playlist_11";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio239757_track_files,
						R.array.Audio239757_track_titles,
						R.array.Audio239757_track_descriptions,
						R.array.Audio239757_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();

                updatePlaylistView();
			}
		} else {
			// After recreation the saved playlistExpandable and needRefreshAction are kept; only a
			// fresh start computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio239757_track_types, R.array.Audio239757_track_files);

				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh spinner, or records the request in startProgressWhenReady until
			// the menu exists.
			if (Audio239757_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // Colours the controls from the theme; onToolbarSwatchReady may colour them again later
        // with the toolbar's palette.
        applyControlColors(-1);
	}

	/**
	 * Tints the transport controls: play, pause, previous, next, the title and both times take
	 * accentColor, while the shuffle and repeat indicators take iconTint, the theme's inactive
	 * shade of the accent, until updateShuffleIcon or updateRepeatIcon picks a colour by mode. An
	 * accent of -1 means use the toolbar theme's icon colour; if the theme attribute is 0,
	 * accentColor keeps its previous value.
	 */
	private void applyControlColors(int accent) {
		if (accent == -1) {
			int theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
			}
		} else {
			accentColor = accent;
		}

		iconTint = accentColor;

		int theme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			iconTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, theme), accentColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The START action with BIND_AUTO_CREATE creates the service if needed; the binder reaches
		// playerConnection.onServiceConnected, and bindPending stops a second bind until then.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent intent = new Intent("com.mivorio.dev585695.app721998.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The three receivers cover playback state and position, playlist manager results and
		// ringtone results; onStop unregisters each of them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app721998.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev585695.app721998.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On the first start audioService is still null here, which puts the controls into the
		// no-track state until onServiceConnected refreshes them.
		updatePlayerControls();

	}

	/**
	 * Only an expandable playlist is refreshed on restart: the manager's saved status picks
	 * between expanding again and reloading the saved file with a one-day limit, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (!playlistExpandable) {
			return;
		}

		AdManager.refresh();

		PlaylistManagerStatus status = Audio239757_PlaylistManager.getSavedStatus(this);
		if (status == PlaylistManagerStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistManagerStatus.SAVED) {
			long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
			loadPlaylist(maxAgeMillis);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	/**
	 * Stores the scroll position every time the screen leaves the foreground, so
	 * restoreListPosition can put the list back.
	 */
	@Override
	public void onPause() {
        super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, bannerLayout);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so a second save of the same file is not
		// started.
		if (playlistExpandable && !Audio239757_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		// Cancelling the sync task makes its loop stop at the next track check and skips its
		// onPostExecute work.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again, also after a pending bind or a
		// disconnect.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes setStatusText and updatePlayerControls look them up
		// again after the next start.
		titleView = null;
		seekBar = null;

		// Collapses the refresh item and clears any pending start request.
		hideRefreshProgress();
		// The next connection starts the blink again while our playlist is paused.
		stopBlinking();
	}

	/**
	 * Cancels the info fetch still running and drops its item, then releases the service reference
	 * before the base teardown.
	 */
	@Override
	public void onDestroy() {
		if (pendingMetadataTask != null) {
			pendingMetadataTask.cancel(true);
			pendingMetadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks that the activity is being torn down for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a fetch in progress stores its item; its presence in onCreate means info was being
		// fetched.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows; otherwise no offset is
		// stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the playlist manager to build the full playlist from the resource arrays. It first
	 * publishes a playlist built here without tracks, carrying the id, the stored modes and this
	 * class name, as the manager's current playlist, then sends the resource ids and the JSON file
	 * name with SAVE_AFTER_EXPANDING set; the finished list arrives as PLAYLIST_EXPANDED in
	 * PlaylistManagerReceiver, which hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio239757_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.playlistId = "Audio239757/playlist_11";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio239757_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID", R.array.Audio239757_track_files);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio239757_track_titles);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio239757_track_descriptions);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio239757_track_types);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", "Audio239757_playlist.json");
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        showRefreshProgress();

	}

	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only hand it the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio239757);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

	    // Restores the stored scroll position on every update, so a reloaded list keeps its place.
	    restoreListPosition();

		// Autoplay needs both a playlist and the service; otherwise the request waits for
		// onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		// A track from the intent starts only when the service is stopped, or paused on another
		// list, and autoPlayTrack is consumed either way. Example: autoPlayTrack 3 with the
		// service paused on this same list leaves playback alone and sets autoPlayTrack to -1.
		if (autoPlayTrack >= 0) {
			boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without a pending request the method returns here, leaving autoPlayPending as it is.
			if (!autoPlayPending) {
				return;
			}
			boolean isCurrentList = playlist.isSameList(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
				playTrack(0);
			}
		}

		autoPlayPending = false;
	}

	@Override
	public final void onTrackSelected(int index) {
		// A negative index starts nothing.
		if (index < 0) {
			return;
		}

		playTrack(index);
		getEventKey();
        getActivityTitleForAnalytics();
	}

	/**
	 * Makes the service play one track of this playlist. The index is set on the playlist first,
	 * even when nothing is sent; the item is looked up through the adapter, and only with both an
	 * item and the service is the playlist handed over, the error count and auto-resume reset and
	 * the play action sent with TRACK_INDEX. Nulling titleView makes the next status update look
	 * the view up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", index);
			startService(intent);

			titleView = null;

			// With no bound service the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; otherwise they are refreshed now.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, apart from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev585695.app721998.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the icon, then stores its name under
	 * "REPEAT_MODE" with a synchronous commit so getRepeatMode reads it back at once. Menu choices
	 * pass a null message and show no toast; the button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist and stores it under
	 * "PLAYLIST_MODE". Turning shuffle on reorders this playlist; the service's list is reordered
	 * too unless it is the very same instance, which was already shuffled just above, so one
	 * object is never shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isCurrentList = playlist != null && serviceList.isSameInstance(playlist);
				if (!isCurrentList) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored preference wins. Because loadRepeatMode falls back to OFF's name, the playlist,
	 * then the service, then OFF are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = loadShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Returns null only without a preferences object; a missing key gives OFF. Enum.valueOf throws
	 * for a stored name that is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(strMode);
		}

		return repeatMode;
	}

	/**
	 * A missing key gives SEQUENTIAL, and the same valueOf rule applies to a stored name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String strMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(strMode);
		}

		return playlistMode;
	}

	/**
	 * Scrolls to the row stored under "listIndex" in the activity's own preferences, or to 0 when
	 * none is stored.
	 */
	private void restoreListPosition() {
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		    int currentIndex = prefs.getInt("listIndex", 0);
		    if (layoutManager != null) {
			    layoutManager.scrollToPosition(currentIndex);
		    }
	    }
	}

	/**
	 * Stores the first fully visible row; -1, returned when no row is fully visible, is stored as
	 * 0. With a playlist it also stores the player state name and the current track index.
	 */
	private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share stays on the toolbar as an icon; otherwise it is removed.
        if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
			        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        } else {
            menu.removeItem(R.id.share);
        }

		// refreshMenuItem is kept only while the refresh entry exists, so showRefreshProgress and
		// hideRefreshProgress can expand and collapse it; a start requested before the menu
		// existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
		        showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
	 * current modes. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem choiceItem = subMenu.findItem(resId);
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem choiceItem = subMenu.findItem(resId);
				if (choiceItem != null) {
					choiceItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share:
			// Share text is chosen in order: the service's now-playing text unless it is the
			// no_track string, with the current item's uri added when it should be shared;
			// otherwise our playlist's current item through describeItem; otherwise the
			// listening_to string with the app label. Example: now-playing "Song A" and a
			// shareable uri give listening_to with "Song A", a space and the uri.
			String shareText = "";

			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = describeItem(currentItem);
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);

			startActivity(intent);

			handled = true;
			break;

		// The scroll position is saved first, since the expanded list replaces the adapter's
		// playlist and updatePlaylistView restores the position afterwards.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The shuffle entries leave handled false, so after the mode changes the item also goes to
		// the base class.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Repeat entries act only with a playlist; without one they fall through to the base
		// class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Sends the stop action; with no service the item still counts as handled.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		}

		if (!handled) {
		    return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * True only when the service is bound and holds a list that isSameList matches with ours; the
	 * control paths use it to choose between sending actions to the service and changing only the
	 * local playlist.
	 */
	private boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row index as its item id, which
	 * onContextItemSelected reads back as the track index, and an invalid index or missing
	 * playlist builds nothing. The ringtone entry also needs telephony, while notification, alarm
	 * and share depend only on their flags.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(GROUP_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(GROUP_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// -1 is no track index, so an entry added without one goes to
		// super.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		// For the three system sounds, without the write-settings grant the user is first sent to
		// the settings screen and onActivityResult continues the chain; with it, the storage
		// permission step follows at once.
		switch (item.getGroupId()) {
		case GROUP_SET_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_FOR_RINGTONE, id);
				} else {
					requestWriteSettings(PERMISSION_WRITE_FOR_RINGTONE, id);
				}
			}
			break;

		case GROUP_SET_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_FOR_NOTIFICATION, id);
				} else {
					requestWriteSettings(PERMISSION_WRITE_FOR_NOTIFICATION, id);
				}
			}
			break;

		case GROUP_SET_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(PERMISSION_WRITE_FOR_ALARM, id);
				} else {
					requestWriteSettings(PERMISSION_WRITE_FOR_ALARM, id);
				}
			}
			break;

		// Shares the row's description; with no playlist or no item a toast explains and nothing
		// starts.
		case GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						String shareText = describeItem(selectedItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11: {
			// Download the track and start playing it once it is cached.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentList = playlist;
					String title = selectedItem.title;
					// The PLAY intent names the track index, the playlist id, the manager's action
					// prefix and the title, and carries a second PendingIntent that loads the
					// saved playlist file; wrapped in its own PendingIntent, it goes to the cache
					// service along with the download.
					Intent playIntent = new Intent("com.mivorio.dev585695.app721998.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
					if (currentList != null) {
						playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_ID", currentList.id);
					}
					playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_MANAGER_PREFIX",
							Audio239757_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev585695.app721998.extra.TITLE", title);
					}
					Intent loadIntent = Audio239757_PlaylistManager.createLoadIntent(this, "Audio239757_playlist.json");
					playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service gets the call directly; otherwise a DOWNLOAD
						// intent starts the service with the same uri and autoplay data.
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(serviceIntent);
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else {
						// A null PendingIntent ends with an error toast and no download.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}

		case 12:
			// Download the track without playing it.
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(selectedItem.uri);
					} else {
						Intent serviceIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", selectedItem.uri);
						serviceIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", false);
						startService(serviceIntent);
					}
				}
			}
			break;

		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		// Both choices play the row through playTrack.
		case 14:
			playTrack(id);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		case 15:
			playTrack(id);
			getEventKey();
			getActivityTitleForAnalytics();
			break;

		// Pause here, and stop below, act only when the row is the current track of the list the
		// service holds; any other row is ignored.
		case 16:
			if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case 18: {
			// Rewind the track to its start.
			if (audioService != null && playlist != null) {
				// For the playing track the service seeks to 0 and the cache's stored progress is
				// reset; for any other row only the stored progress is reset, which needs the
				// cache service. Rows are redrawn only when something changed.
				boolean changed = false;
				if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setEntryProgress(playlist.getUri(id), 0);
					}

					changed = true;
				} else if (cacheService != null) {
					cacheService.setEntryProgress(playlist.getUri(id), 0);

					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Deletes the row's cached file through the bound cache service, or through a DELETE
		// intent when it is not bound.
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(selectedItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", selectedItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;

		// Only records the item and opens the loading dialog; onPrepareDialog starts the fetch.
		case GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(id);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(LOAD_TRACK_INFO_DIALOG_ID);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every group matched above counts as handled, even when its action was skipped.
		return true;
	}

	/**
	 * Step of setting a system sound that needs WRITE_EXTERNAL_STORAGE. With the permission
	 * granted the sound is set at once and the pending state cleared; otherwise the code and index
	 * are stored so onRequestPermissionsResult can finish, after an explanation dialog when the
	 * system asks for one. The dialog listeners read permissionRequestCode, set to requestCode
	 * just above.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		boolean canAccess = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!canAccess) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio239757.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// requestCode maps to the RingtoneManager type; any other code sets nothing but still
			// clears the pending state.
			switch (requestCode) {
				case PERMISSION_WRITE_FOR_RINGTONE:
					setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_WRITE_FOR_NOTIFICATION:
					setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_WRITE_FOR_ALARM:
					setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing by
	 * back or an outside touch goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * Finishes the storage step for the track stored in pendingTrackIndex. An empty grantResults,
	 * as for an interrupted request, counts as a denial, and the pending state is cleared on every
	 * path, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_WRITE_FOR_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case PERMISSION_WRITE_FOR_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case PERMISSION_WRITE_FOR_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step when the app lacks the write-settings grant: OK opens the system screen for this
	 * package with REQUEST_MODIFY_SYSTEM_SETTINGS, and onActivityResult resumes with the stored
	 * code and index; cancel clears them.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev585695.app721998"));
								startActivityForResult(intent, REQUEST_MODIFY_SYSTEM_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});

	}

	/**
	 * Before API 23 there is no per-app write-settings grant to check, so it counts as granted.
	 */
	private boolean canWriteSettings() {

		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			Settings.System.canWrite(this);
	}

	/**
	 * Fills the info fields for a live stream and shows the info dialog. The pending task and item
	 * are cleared at once, so the fetch counts as finished even before the posted runnable runs.
	 * Null or the empty marker gives the item title and no stream block; otherwise status,
	 * listener counts and bitrate are joined with line separators into the stream block.
	 */
	void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingMetadataTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(LOAD_TRACK_INFO_DIALOG_ID);

					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";

					} else {
						// Title "Morning Show" with stream title "Song A" gives
						// "Morning Show", two line separators, then "Song A". An empty stream
						// title leaves the plain title.
						String separator = System.getProperty("line.separator");
						String extraInfo = info.getStreamTitle();
						if (extraInfo.length() > 0) {
							trackInfoTitle = item.title + separator + separator + extraInfo;
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero status counts as online.
						String statusMessage = getString(info.status != 0 ?
								R.string.metadata_status_online :
									R.string.metadata_status_offline);
						String listenerMessage = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakMessage = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxMessage = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRateMessage = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast =
							statusMessage + separator +
							listenerMessage + separator +
							peakMessage + separator +
							maxMessage + separator +
							bitRateMessage;
					}

					// A live stream has no artist, album or year here, so updateTrackInfoViews
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);

					differsFromLastBadHtml(item.uri);
				}
			});
	    }
	}

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog skips the stream
     * query for a uri equal to it and shows empty info instead.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // A new view is inflated each time the dialog is created and kept in
                // trackInfoView, where updateTrackInfoViews fills it and onSaveInstanceState reads
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Loading dialog: cancelling it stops the running task and removes the dialog, so the
            // next request builds a fresh one; with no task running, a cancel only dismisses it.
            case LOAD_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingItem = null;
                            removeDialog(LOAD_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

	/**
	 * Runs on each showDialog. The info dialog is refreshed from the fields; the loading dialog
	 * starts the fetch that pendingItem names, using a Shoutcast query for a live stream, an asset
	 * task for a bundled file and a URL task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG_ID:
			updateTrackInfoViews();
			break;

		case LOAD_TRACK_INFO_DIALOG_ID: {
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream is queried only when its uri differs from lastBadHtml; otherwise
				// empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info) {
								fetchTrackInfo(item, info);
							}
						});
						pendingMetadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}

					fetchTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				pendingItem = item;
				// The listener clears the pending state and posts the dialog swap to the main
				// thread; a null or empty title falls back to the item's own title.
				TrackMetadataListener metadataListener = new TrackMetadataListener() {
					@Override
					public void onTrackMetadataLoaded(final String title, final String artist, final String album, final String year) {
						pendingMetadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(LOAD_TRACK_INFO_DIALOG_ID);

									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;

									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};

				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					pendingMetadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.assetFolder;
						// Folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A
						// null or empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// The asset path is the folder and uri joined with a slash; openFd throws
						// IOException for a path it cannot open, which ends the fetch and removes
						// the loading dialog.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingMetadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(LOAD_TRACK_INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}

				UrlMetadataTask urlTask = new UrlMetadataTask(metadataListener);
				pendingMetadataTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}

			// Without an item there is nothing to fetch; the removal is posted, so it runs after
			// the current showDialog call has finished.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(LOAD_TRACK_INFO_DIALOG_ID);
					}
				});
			}
			break;
		}
	}
}

	/** Writes the track-info fields into the info dialog's views, when the dialog exists. */
	void updateTrackInfoViews() {
		// Nothing happens unless the dialog is marked as shown and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			// Title.
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, divider and text are shown together when the field is
			// non-empty and all hidden when it is null or empty; the sections below follow the
			// same rule.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}

				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}

				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			// Album.
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}

				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}

				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			// Year.
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}

				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}

				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			// Shoutcast info.
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}

				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			// Description.
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is restored only in this branch, and posted so it runs after the
					// new text has been laid out and the content has a height to scroll in.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}

				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/** Clears the pending fetch: its task and item. */
	void resetTrackInfo() {
		pendingMetadataTask = null;
		pendingItem = null;
	}

	/** New info opens the dialog at the top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

    /**
     * Back from the write-settings screen the grant is checked again: with it and a stored choice
     * the chain moves on to the storage permission step, without it the choice is dropped. The
     * base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MODIFY_SYSTEM_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Last step of setting a system sound. It checks, in order, that external storage is mounted,
	 * that the playlist and item exist, that the item is not a live stream and that a ringtone is
	 * only set with telephony, each failure ending in a toast. The item, asset folder and type
	 * then go to SetRingtoneService, whose result comes back as a broadcast.
	 */
	private void setSystemSound(int itemIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,	getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_ITEM", item);
		serviceIntent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		serviceIntent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	/**
	 * Every caller in this class passes one of the three RingtoneManager types; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return typeName;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and every other state return false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Title "Song", artist "A", album "B" gives "Song (A, B)". With only album
	 * artist "C" and album "B" it gives "Song (C, B)". An empty title falls back to the uri alone.
	 * The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					trackDescription = item.uri;
				}

			} else {
				trackDescription = title;

				String artist = item.artist;
				String albumArtist = item.albumArtist;
				String album = item.album;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;

				// With all three parts the order is artist, album artist, album: artist "A", album
				// artist "C" and album "B" give "Song (A, C, B)".
				if (hasArtist || hasAlbumArtist || hasAlbum) {

					trackDescription += " (";
					if (hasArtist) {
						trackDescription += artist;

						if (hasAlbumArtist) {
							trackDescription += ", " + albumArtist;
						}

						if (hasAlbum) {
							trackDescription += ", " + album;
						}

					} else if (hasAlbumArtist) {
						trackDescription += albumArtist;

						if (hasAlbum) {
							trackDescription += ", " + album;
						}
					} else if (hasAlbum) {
						trackDescription += album;
					}

					trackDescription += ")";
				}

				// Items that should share their uri get it appended after a space.
				if (item.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		// Play hands this playlist to the service and sends the play action for the current index,
		// or 0 without a playlist; unlike playTrack it leaves auto-resume as it is.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
				intent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventKey();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (viewId == R.id.prev) {
			// When the service holds our list it moves to the previous track itself; otherwise
			// only this playlist's cursor moves and the rows are redrawn, without starting
			// playback. Next below works the same way.
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingOurPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and names the new one in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the pending request, so a spinner asked for before the menu existed is not
	 * started after the work has ended.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Bound in onStart and playTrack and unbound in onStop.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The service comes from the binder's serviceReference; the checks below allow for a
			// null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

            updatePlayerControls();

			// A paused service on our list makes the current time blink.
			if (audioService != null && isPlayingOurPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list or an empty one is given ours; one holding the same list
				// has its instance adopted, so screen, adapter and service share one playlist and
				// its current index. A service holding a different list is left untouched.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameList(serviceList)) {
						playlist = serviceList;

						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// Autoplay is consumed here when the playlist arrived first; unlike
				// updatePlaylistView, this path plays without checking whether the service is
				// stopped or paused.
				if (autoPlayTrack >= 0) {

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The mode icons are refreshed here because getShuffleMode and getRepeatMode can fall
			// back to the service.
			updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps the last reference.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * Applies playback broadcasts from the service to the controls. Every broadcast is ignored
	 * unless the service holds this playlist, so playback of another list leaves these controls
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOurPlaylist()) {
				return;
			}

			if ("com.mivorio.dev585695.app721998.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.STATE");
				intent.getIntExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
				// The state name must be an AudioService.State constant, since valueOf throws for
				// any other string.
				AudioService.State audioState = AudioService.State.valueOf(stateName);
				switch (audioState) {
				// Stopped resets the bar and times, shows the play button and stops the blink;
				// status text is cleared unless it already shows no_track.
				case Stopped:

					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;
				// Paused makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// Preparing shows the coming track's text and the pause button and resets the
				// position to 0:00.
				case Preparing:
					if (audioService != null) {
						setStatusText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Playing refreshes all controls, which also schedules progressUpdater.
				case Playing:
					updatePlayerControls();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev585695.app721998.broadcast.POSITION_CHANGED".equals(action)) {
				// A position is applied only while seekBar is known; without it the update is
				// dropped.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev585695.app721998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}

			} else if ("com.mivorio.dev585695.app721998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, new text is blanked if
				// the status already shows something other than no_track, so a stopped player
				// shows no title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

						text = "";
					}
				}

				setStatusText(text);

			} else if ("com.mivorio.dev585695.app721998.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.

			} else if ("com.mivorio.dev585695.app721998.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	/**
	 * Handles results from Audio239757_PlaylistManager for this screen's playlist file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced, since it compares the service's
				// list with the old playlist; a service with no list also counts.
				boolean serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				// The stored modes are read first and put on the loaded list, so a loaded file
				// does not change the user's shuffle and repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio239757_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state into the new list before the
					// view and icons are updated.
					loadIntoPlayer(playlist);

					updatePlaylistView();

					updateModeIcons();

					savePlaylist();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlayerControls();

			    if (audioService != null && isPlayingOurPlaylist()) {
				    if (audioService.getState() == AudioService.State.Paused) {
					    startBlinking();
				    }
			    }
				}

			} else if ("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that yields no list falls back to expanding from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that the list is not saved here, since
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// hidden at the end.
				boolean serviceUsesPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedList = Audio239757_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					loadIntoPlayer(playlist);

					updatePlaylistView();

					updateModeIcons();

					if (serviceUsesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshProgress();

			} else if ("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.

			} else if ("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error hides the spinner; saving and loading errors change
				// nothing on screen.
				String statusName = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev585695.app721998.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread and returns whether any
	 * entry changed, so onPostExecute can redraw the rows. The activity field must be set before
	 * execute, and the loop checks isCancelled before each track, so the cancel in onStop ends it
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

	    Audio239757 activity;

		@Override
		protected Boolean doInBackground(Object... arguments) {
			// There is nothing to reconcile without both a playlist and a bound cache service.
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				return false;
			}

			boolean updated = false;
			boolean connectedToWiFi = ConnectivityHelper.isWifiConnected();
			boolean connected = ConnectivityHelper.isConnected();

			if (activity.audioService != null) {
				boolean isAudioList = activity.playlist.isSameList(activity.audioService.getPlaylist());
				// When the service holds another list, an empty item stands in for the current
				// one, so no track of ours counts as current.
				AudioItem currentItem = isAudioList ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String trackUri = item.uri;
					boolean isCurrentItem = item.isSameTrack(currentItem);

					boolean ok;

					if (activity.cacheService.hasEntry(trackUri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
						// A downloaded entry keeps its flag only while on Wi-Fi and with a
						// non-empty file name whose file exists in the cache directory; otherwise
						// the flag is cleared. Example: a downloaded entry checked on mobile data
						// fails the test and loses its flag.
						if (cacheItem.downloaded) {

							ok = connectedToWiFi &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
							if (!ok) {
								activity.cacheService.setEntryFlag(trackUri, false);
								updated = true;
							}
						} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
							ok = connectedToWiFi &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
							if (ok) {
								activity.cacheService.setEntryFlag(trackUri, true);
							} else {
								activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}

						CacheItem.CacheState status = cacheItem.status;
						// Queued entries start downloading once any connection exists, but only
						// for downloadable tracks that are not live streams.
						if (connected && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.download(item.uri);
							}
						} else if (status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING entry that is not the current track of the
							// service's list is set to STOPPED.
							if (!isAudioList || !isCurrentItem) {
								activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}

					// The current track's entry mirrors the service: STREAMING or PLAYING while
					// playing, PAUSED while paused; in any other state it is left as is and counts
					// as no change.
					if (isAudioList && isCurrentItem) {

						if (activity.audioService.isPlaying()) {

							if (activity.audioService.isStreaming()) {
								activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.PLAYING);
							}
						} else if (activity.audioService.isPaused()) {

							activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.PAUSED);
						} else {

							continue;
						}

						updated = true;
					}
				}
			} else {

				// Without the service only the file checks run, and no status follows playback.
				int trackCount = activity.playlist.size();
				for (int i = 0; i < trackCount && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String trackUri = item.uri;

					boolean ok = false;

					if (activity.cacheService.hasEntry(trackUri)) {
						CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
						if (cacheItem.downloaded) {

							ok = connectedToWiFi &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
							if (!ok) {
								activity.cacheService.setEntryFlag(trackUri, false);
								updated = true;
							}
						} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
							ok = connectedToWiFi &&
									activity.cacheService != null &&
									cacheItem.fileName != null &&
									cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName).exists();
							if (ok) {
								activity.cacheService.setEntryFlag(trackUri, true);
							} else {
								activity.cacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the rows alone.
			if (isCancelled()) {
				return;
			}

			if (result && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * On connect it selects "audio_cache.dat" as the current cache and then merges this screen's
	 * own cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio239757_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheManager = null;
		}
	};

	/**
	 * Each tick flips the current time between visible and invisible; stopBlinking makes it
	 * visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Moves the seek bar and current time from the service every 1000 ms while playing, by posting
	 * itself again on the seek bar. It stops when the service stops playing, when seekBar is null
	 * as after onStop, or when the service is gone; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater =  new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Asks the manager to read the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS:
	 * 0 from onCreate while track info matters, one day otherwise. The result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.action.LOAD", null, this, Audio239757_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", "Audio239757_playlist.json");
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes this playlist as the manager's current one before starting the save, since the
	 * SAVE intent names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev585695.app721998.Audio239757.PlaylistManager.action.SAVE", null, this, Audio239757_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", "Audio239757_playlist.json");
		Audio239757_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service while keeping the track that is
	 * playing. Both callers assign playlist first, so playlist and newPlaylist are the same object
	 * here. A service list that is neither equal to ours nor the same list leaves the service
	 * untouched.
	 */
	private void loadIntoPlayer(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist serviceList = audioService.getPlaylist();

		if (serviceList != null) {
			Playlist.debugLog();

			// When the service's list differs in content but is the same list, the current track
			// is carried over: the service's index is kept if it still points at the playing item,
			// otherwise the item is found in the new list by identity and then by uri. Example:
			// index 2 no longer holds the playing item, which sits at 5 in the new list, so
			// indexOf gives 5; an index not valid in the new list is not applied.
			if (!serviceList.isEqualTo(playlist)) {

				if (!serviceList.isSameList(newPlaylist)) {
					return;
				}

				int index = serviceList.getCurrentIndex();

				if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new list takes over the service's player state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Brings the controls in line with the service. Without the service, or with another list in
	 * it, everything shows the no-track state and the rows are redrawn. Otherwise the bar's
	 * maximum is the track duration, position and total time are shown with 0:00 for -1,
	 * progressUpdater is scheduled while playing and the seek listener is attached.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingOurPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setStatusText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view has not been looked up, no text is set
				// or it shows no_track, so an error or status already shown is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String trackTitle = audioService.getNowPlayingText();
					setStatusText(trackTitle);
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while the service holds our list; the current time
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser || audioService == null) {
						return;
					}
					if (isPlayingOurPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());

		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing and the service holds our
	 * list.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean enablePlayButton = true;
		if (isPlaying && isPlayingOurPlaylist()) {
			enablePlayButton = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePlayButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (!enablePlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shuffle on tints the icon with accentColor; sequential puts back the plain drawable tinted
	 * with iconTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

				shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS tint their icons with accentColor, while OFF uses iconTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));

				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reuses one Toast, so each message replaces the previous text instead of queuing another
	 * toast; null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Looks the view up once and caches it; setCurrentTime below does the same.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

    /**
     * Stores the text first, so statusText and the saved state hold it even when the title view is
     * missing.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The time is made visible again after stopping, so a stop during the hidden phase does not
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
    }
}
