/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService through start intents, and mirrors the service in a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by a separate
 * playlist manager service whose results come back as local broadcasts. The screen keeps its own
 * Playlist in mPlaylist, and where isSameList matches it with the service's list, the two sides
 * share or hand over that list so the controls act on the service; otherwise the controls only
 * move the local index. Shuffle and repeat choices persist in a named preferences file, and the
 * track context menu can set a track as a ringtone, notification or alarm sound once the
 * write-settings and storage grants are in place, share it, drive cache downloads, or open an info
 * dialog that a background metadata task fills.
 */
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
 * Subclasses can swap in their own resources, playlist files and playlist manager by overriding
 * the protected getters below. Playback state lives in two places: mPlaylist, owned by this
 * screen, and the service's current Playlist. Before acting, code checks isPlayingThisPlaylist or
 * isSameList, so commands and UI updates follow the service only while it plays this screen's
 * list. Fields that hold views are looked up lazily, and some are dropped in onStop so the next
 * start finds them again.
 */
public class Audio239758 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean showControls = true;
   /**
    * Static, so one checker is shared by every instance. isParentReachable asks it with this
    * screen and the key "material".
    */
   private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
   /**
    * Background colour for the control bar. onToolbarSwatchReady sets it whenever its toolbar
    * colour is not -1.
    */
   private int toolbarColor;
   /**
    * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
    * across recreation and compared with the no_track string to decide whether the title should be
    * refreshed or blanked.
    */
   private String statusText;
   /**
    * Set from the binder in onServiceConnected and cleared in onDestroy. A disconnect clears only
    * serviceBound, so callers test this field for null.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   /**
    * Set only by cacheConnection. While it is null, the context menu's cache actions go to
    * AudioCacheService as start intents instead of direct calls.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver mRingtoneReceiver;
   private PlaylistManagerReceiver mPlaylistManagerReceiver;
   /**
    * Handles local broadcasts only. Every receiver below is registered with it in onStart and
    * unregistered in onStop.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled with interruption and dropped in onStop. Its loop checks isCancelled on each row.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the inflated info dialog layout, created in onCreateDialog. updateTrackInfoViews
    * fills it, and onSaveInstanceState reads its scroll position from it.
    */
   View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView. It is saved and restored with the instance
    * state and reset to 0 whenever new info arrives.
    */
   int trackInfoScrollY;
   /**
    * Text shown in the info dialog. setTrackInfo fills these fields, and they are written to and
    * read back from the saved state so the dialog can be rebuilt after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It is non-null while a fetch is pending.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata task, kept so it can be cancelled when the progress dialog is cancelled
    * or the screen is destroyed.
    */
   LoadTask trackInfoTask;
   /**
    * URI compared in differsFromLastBadHtml. A live stream whose URI equals it gets empty info at
    * once instead of a network fetch. Because the field is volatile, a write from any thread is
    * seen by the next read.
    */
   volatile String lastBadHtml;
   /**
    * True when the track list has to be expanded by the playlist manager service. It switches on
    * loading, saving in onStop, re-checking in onRestart and the refresh menu action.
    */
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the service and the playlist are present, and the flag
    * is then cleared. onCreate starts it as false.
    */
   private boolean playFirstTrack;
   private boolean retainingConfig;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu entry whose action view is expanded to show progress. It is null until the menu
    * is created, and also when the menu has no refresh item.
    */
   private MenuItem refreshItem;
   /**
    * Records that the refresh animation was asked for before refreshItem existed, so
    * onCreateOptionsMenu can start it later. It is kept in the saved state.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item is kept or removed. It is set to true
    * for an expandable playlist.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is on screen. The dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   private Playlist mPlaylist;
   private AudioCacheManager cacheManager;
   private SeekBar seekBar;
   private TextView mCurrentTimeView;
   private TextView mTotalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Resource id of the app label. Share text falls back to it when nothing better describes the
    * track.
    */
   int appLabelId = -1;
   /**
    * Context menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting for a
    * permission; -1 means nothing is pending. The type doubles as the permission request code, and
    * both fields are cleared after every outcome.
    */
   private int pendingPermissionType = -1;
   private int pendingTrackIndex = -1;
   private PlayerType streamMode = PlayerType.STREAM;
   /**
    * Created on first use by showToast and reused after that.
    */
   private Toast mToast = null;
   /**
    * Starting colours, replaced in applyToolbarColors when the toolbar theme attribute resolves.
    * The active colour tints enabled controls and text; the inactive colour tints the shuffle and
    * repeat buttons in their off state.
    */
   private int activeColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding is
    * true from a bindService call until onStop unbinds.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * Feature switches that decide which entries the track context menu offers and whether the
    * toolbar shows share. All of them start on.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareTrackEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Phase of the paused-time blink, flipped on every tick.
    */
   private boolean blinkVisible = false;
   /**
    * Bound to the thread that creates the screen, so runnables posted to it run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int rotation = -1;
   /**
    * Consumed by onServiceConnected or by refreshAdapter, whichever first finds both the service
    * and the playlist present. It is then reset to -1.
    */
   private int autoPlayTrack = -1;
   /**
    * Binding callback for AudioService. On connect it draws the player UI, reconciles the two
    * playlists and then runs any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder carries a reference to the service instance. The null checks below also
         // cover a reference that yields null.
         Audio239758.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         Audio239758.this.serviceBound = true;
         Audio239758.this.updatePlayerUi();
         if(Audio239758.this.audioService != null && Audio239758.this.isPlayingThisPlaylist() && Audio239758.this.audioService.getState() == AudioService.State.Paused) {
            Audio239758.this.startBlink();
         }

         // Reconciles the two lists. If the service holds a non-empty list that isSameList
         // matches, the screen adopts the service's instance, so both sides share one object and
         // its current index. If the service has no list or an empty one, it is given this
         // screen's list. A non-empty list from another screen is left alone on both sides.
         if(Audio239758.this.mPlaylist != null && Audio239758.this.audioService != null) {
            Playlist servicePlaylist = Audio239758.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(Audio239758.this.mPlaylist.isSameList(servicePlaylist)) {
                  Audio239758.this.mPlaylist = servicePlaylist;
                  // The error count is reset and auto resume is turned off whenever a list is
                  // adopted or handed over, as playTrack also does.
                  Audio239758.this.audioService.errorCount = 0;
                  Audio239758.this.audioService.setAutoResume(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio239758.this.recyclerView.getAdapter();
                  if(null != playlistAdapter) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               Audio239758.this.audioService.setPlaylist(Audio239758.this.mPlaylist);
               Audio239758.this.audioService.errorCount = 0;
               Audio239758.this.audioService.setAutoResume(false);
            }

            // A requested track takes priority over playFirstTrack. Either way playFirstTrack ends
            // up false, so nothing plays twice.
            if(Audio239758.this.autoPlayTrack >= 0) {
               Audio239758.this.playTrack(Audio239758.this.autoPlayTrack);
               Audio239758.this.autoPlayTrack = -1;
               Audio239758.this.playFirstTrack = false;
            } else if(Audio239758.this.playFirstTrack) {
               Audio239758.this.playTrack(0);
               Audio239758.this.playFirstTrack = false;
            }
         }

         // Redraws the shuffle and repeat indicators now that the service is known.
         Audio239758.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio239758.this.serviceBound = false;
      }
   };
   /**
    * Binding callback for AudioCacheService. On connect it selects the cache file audio_cache.dat
    * and passes this screen's getCacheFileName to loadAndMerge.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         Audio239758.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         Audio239758.this.cacheBound = true;
         Audio239758.this.cacheService.setCurrentCache("audio_cache.dat");
         Audio239758.this.cacheService.loadAndMerge(Audio239758.this.getCacheFileName());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio239758.this.cacheBound = false;
         Audio239758.this.cacheManager = null;
      }
   };
   // toggles the current time label while playback is paused
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // While blinkVisible is false, a tick hides the label and flips the flag to true, so the
         // next tick shows it again; ticks alternate like this while the timer runs. Nothing
         // happens before the label has been looked up.
         if(Audio239758.this.mCurrentTimeView != null) {
            if(Audio239758.this.blinkVisible) {
               Audio239758.this.mCurrentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio239758.this.mCurrentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio239758.this.blinkVisible = !Audio239758.this.blinkVisible;
         }

      }
   });
   /**
    * Updates the seek bar and the current time once, then reposts itself after 1000 ms while the
    * service reports playing. It therefore stops on its own once playback stops. Posting through
    * the seek bar keeps it on the UI thread.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if(Audio239758.this.audioService != null) {
            if(Audio239758.this.seekBar != null) {
               int position = Audio239758.this.audioService.getCurrentPosition();
               // A position of -1 means the service has none, and the label then shows 0:00.
               if(position != -1) {
                  Audio239758.this.seekBar.setProgress(position);
                  Audio239758.this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  Audio239758.this.seekBar.setProgress(position);
                  Audio239758.this.setCurrentTimeText("0:00");
               }

               if(Audio239758.this.audioService.isPlaying()) {
                  Audio239758.this.seekBar.postDelayed(Audio239758.this.progressRunnable, 1000L);
               }
            }

         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Class names come from the activity_000_classes string array resource.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   // What is this screen's own. Each audio screen that extends this one returns its own.
   protected int getTitleId() {
      return R.string.Audio239758_activity_title;
   }

   /**
    * Parallel resource arrays for the track list. Playlist.addTracks and Playlist.isExpandable
    * take the files, titles, descriptions and types together, and expandPlaylist passes the same
    * ids to the manager.
    */
   protected int getTrackFilesId() {
      return R.array.Audio239758_track_files;
   }

   protected int getTrackTitlesId() {
      return R.array.Audio239758_track_titles;
   }

   protected int getTrackDescriptionsId() {
      return R.array.Audio239758_track_descriptions;
   }

   protected int getTrackTypesId() {
      return R.array.Audio239758_track_types;
   }

   /**
    * Identity stored in every Playlist this screen builds, both in onCreate and in expandPlaylist.
    */
   protected String getPlaylistId() {
      return "Audio239758/playlist_12";
   }

   protected int getRowLayoutId() {
      return R.layout.audio_list_row_audio239758;
   }

   /**
    * File the playlist manager loads from and saves to. The load PendingIntent of context group 11
    * also carries it.
    */
   protected String getPlaylistFileName() {
      return "Audio239758_playlist.json";
   }

   /**
    * Passed to the cache service's loadAndMerge when cacheConnection connects.
    */
   protected String getCacheFileName() {
      return "Audio239758_cache.dat";
   }

   /**
    * The playlist manager service class and its action prefix. Manager intents and broadcast
    * filters are built from these, so a subclass can point them at its own manager.
    */
   protected Class<?> getPlaylistManagerClass() {
      return Audio239758_PlaylistManager.class;
   }

   protected String getPlaylistManagerPrefix() {
      return Audio239758_PlaylistManager.getActionPrefix();
   }

   /**
    * Static hooks into the manager's shared state: its stored status, its busy flags and the
    * playlist it hands over. expandPlaylist and savePlaylist set that playlist before starting the
    * service, and the receiver reads it back when a result arrives.
    */
   protected PlaylistManagerStatus readManagerStatus() {
      return Audio239758_PlaylistManager.readStatus(this);
   }

   protected boolean isManagerLoadingOrExpanding() {
      return Audio239758_PlaylistManager.isLoadingOrExpanding(this);
   }

   protected boolean isManagerExpanding() {
      return Audio239758_PlaylistManager.isExpanding(this);
   }

   protected boolean isManagerSavingOrExpanding() {
      return Audio239758_PlaylistManager.isSavingOrExpanding(this);
   }

   protected void setManagerPlaylist(Playlist playlist) {
      Audio239758_PlaylistManager.setCurrentPlaylist(playlist);
   }

   protected Playlist getManagerPlaylist() {
      return Audio239758_PlaylistManager.getCurrentPlaylist();
   }

   protected Intent createManagerLoadIntent(String fileName) {
      return Audio239758_PlaylistManager.createLoadIntent(this, fileName);
   }

   /**
    * Factories for the listeners and runnables that onPrepareDialog attaches to metadata tasks, so
    * a subclass can supply its own.
    */
   protected ShoutcastInfoTask.Listener createShoutcastInfoListener(AudioItem item) {
      return new Audio239758FetchListener(this, item);
   }

   protected TrackMetadataListener createTrackMetadataListener(AudioItem item) {
      return new Audio239758InfoCallback(this, item);
   }

   protected Runnable createTrackInfoErrorRunnable(AudioItem item) {
      return new Audio239758InfoRunnable(this, item);
   }

   protected Runnable createTrackInfoMissingRunnable() {
      return new Audio239758FailureRunnable(this);
   }

   /**
    * The analytics title is this screen's title string.
    */
   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(this.getTitleId());
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Wires up the control bar and the list and restores saved state. It then either asks the
    * playlist manager for the list or builds the list at once from resource arrays. Colours and
    * the ad are applied last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Needed before onStart, which registers the receivers with it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(this.getTitleId());
      // With View.NO_ID the inflated control bar keeps the id from its own layout rather than
      // taking one from the stub.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      // Each control is optional in the layout, and a missing button is skipped instead of causing
      // a failure.
      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      // Adapter changes never alter the RecyclerView's own size, so it can skip relayouting itself
      // when items change.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);

      // -1 means the app label has not been looked up yet.
      if(this.appLabelId == -1) {
         this.appLabelId = AppInfo.getResourceId(this);
      }

      boolean trackInfoPending;
      // Restores the state written by onSaveInstanceState. Every key here, including LastBad7Html,
      // must match the one written there.
      if(savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was in progress at save time counts as pending, so the reload below is
         // treated the same as while the dialog is showing.
         if(this.trackInfoItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // The title view shows the restored status at once. setTrackTitle also writes statusText
         // back.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      Intent intent = this.getIntent();
      if(intent != null && savedInstanceState == null) {
         // -1 means no track was requested. A value of 0 or more is played once both the service
         // and the playlist are ready. A recreated screen does not read it again.
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      this.playFirstTrack = false;
      // When the manager is already loading or expanding, no new request is sent. Its result still
      // arrives as a broadcast to the receiver registered in onStart.
      if(!this.isManagerLoadingOrExpanding()) {
         this.playlistExpandable = Playlist.isExpandable(this, this.getTrackTypesId(), this.getTrackFilesId());
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is one day. While track info is
            // showing or pending, 0 is passed instead.
            this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending?DateUtils.DAY_IN_MILLIS:0L);
         } else {
            // A list that needs no expanding is built here in full from the resource arrays, with
            // the stored shuffle and repeat modes, and shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.playlistId = this.getPlaylistId();
            builder = builder.addTracks(this, this.getTrackFilesId(), this.getTrackTitlesId(), this.getTrackDescriptionsId(), this.getTrackTypesId());
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = this.getPlaylistMode();
            builder.repeatMode = this.getRepeatMode();
            builder.activityClassName = this.getClass().getName();
            this.mPlaylist = builder.build();
            this.refreshAdapter();
         }
      } else {
         // A fresh start still has to set these flags; a recreated screen already got them from
         // the bundle.
         if(savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, this.getTrackTypesId(), this.getTrackFilesId());
         }

         // The refresh animation resumes for an expand that is still running. If the menu isn't
         // built yet, startRefreshAnimation only records the request.
         if(this.isManagerExpanding()) {
            this.startRefreshAnimation();
         }
      }

      // The volume keys adjust media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.rotation = display.getRotation();
      }

      // Passing -1 tells applyToolbarColors to take the colours from the toolbar theme.
      this.applyToolbarColors(-1);
   }

   /**
    * Recolours the control bar. newColor -1 reads the icon colour from the toolbar theme; any
    * other value is used as the active colour. The inactive colour is derived from the active one
    * through the theme, or equals it when the theme attribute resolves to 0. Play, pause,
    * previous, next and the text get the active colour. Shuffle and repeat start inactive until
    * their indicators are redrawn.
    */
   private void applyToolbarColors(int newColor) {
      if(newColor == -1) {
         int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
         if(toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarTheme));
         }
      } else {
         this.activeColor = newColor;
      }

      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
      }

      ImageView playButton = (ImageView)this.findViewById(R.id.play);
      if(playButton != null) {
         playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
      if(pauseButton != null) {
         pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.activeColor);
      }

      TextView currentTime = (TextView)this.findViewById(R.id.time_current);
      if(currentTime != null) {
         currentTime.setTextColor(this.activeColor);
      }

      ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView)this.findViewById(R.id.time_total);
      if(totalTime != null) {
         totalTime.setTextColor(this.activeColor);
      }

   }

   /**
    * Receives the swatch colours. The control bar takes toolbarColor unless it is -1, and
    * activeColor goes to applyToolbarColors, where -1 again means the theme colour.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
      if(toolbarColor != -1) {
         this.toolbarColor = toolbarColor;
         LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controlsLayout != null) {
            controlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(activeColor);
   }

   /**
    * Returns "audio_event": "Audio".toLowerCase() gives "audio", and the suffix is appended to
    * that.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binds the player, registers the three local receivers and redraws the control bar. onStop
    * undoes each of these steps.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.streamMode = PodcastPreferences.getPlayerType(this);
      // serviceBinding blocks a second bindService while a bind is pending, and onStop resets both
      // flags. BIND_AUTO_CREATE creates the service if it is not running.
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         // PLAYER_TYPE 0 is sent with the bind intent, just as it is with the play intents built
         // in onClick and in group 11.
         Intent intent = new Intent("com.mivorio.dev585695.app721998.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null. onStop unregisters it and nulls
      // the field, so each start registers every receiver once.
      if(this.audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app721998.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev585695.app721998.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }

      if(this.mRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev585695.app721998.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.mRingtoneReceiver = new SetRingtoneReceiver();
         if(this.mRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.mRingtoneReceiver, intentFilter);
         }
      }

      if(this.mPlaylistManagerReceiver == null) {
         // Manager actions carry the subclass's prefix, so only broadcasts from this screen's
         // manager match.
         IntentFilter intentFilter = new IntentFilter(this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
         intentFilter.addAction(this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction(this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
         intentFilter.addAction(this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction(this.getPlaylistManagerPrefix() + "broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         this.mPlaylistManagerReceiver = new PlaylistManagerReceiver();
         if(this.mPlaylistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.mPlaylistManagerReceiver, intentFilter);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * Coming back from stopped, an expandable list may have changed meanwhile. Status EXPANDED
    * starts a fresh expand, SAVED reloads the saved file with a one-day maximum age, and any other
    * status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.refresh();
         PlaylistManagerStatus status = this.readManagerStatus();
         if(status == PlaylistManagerStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistManagerStatus.SAVED) {
            this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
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
    * Scroll position and player state are stored on every pause, before the screen can be stopped
    * or killed.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingConfig = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop() {
      super.onStop();
      // No save is sent while the manager is saving or expanding; expandPlaylist asks for a save
      // after expanding anyway.
      if(this.playlistExpandable && !this.isManagerSavingOrExpanding()) {
         this.savePlaylist();
      }

      // The cache sync is cancelled with interruption, and its loop stops at the next row.
      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding happens once a bind was asked for, even if it is still pending or the service
      // disconnected. A service also started through startService keeps running after the unbind.
      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.mRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.mRingtoneReceiver);
         this.mRingtoneReceiver = null;
      }

      if(this.mPlaylistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.mPlaylistManagerReceiver);
         this.mPlaylistManagerReceiver = null;
      }

      // Dropping these views makes setTrackTitle and updatePlayerUi look them up again after the
      // next start.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
      // The next connection starts the blink again while this playlist is paused.
      this.stopBlink();
   }

   /**
    * Cancels a running metadata fetch and drops the item and the service, so the destroyed screen
    * holds neither.
    */
   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the dialog, refresh and status state that onCreate reads back. Every key here matches a
    * read there.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll is read from the live dialog view, so a rebuilt dialog opens where it was left.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the manager to rebuild the list from resources. It first puts a playlist built without
    * tracks, but with this screen's id, source, modes and class name, into the manager's static
    * slot. It then sends the resource ids and the file name with SAVE_AFTER_EXPANDING set. The
    * result arrives as PLAYLIST_EXPANDED, and the refresh animation runs until that result or an
    * expanding error.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(this.getPlaylistManagerPrefix() + "action.EXPAND", null, this.getApplicationContext(), this.getPlaylistManagerClass());
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.playlistId = this.getPlaylistId();
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getPlaylistMode();
      builder.repeatMode = this.getRepeatMode();
      builder.activityClassName = this.getClass().getName();
      this.setManagerPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILES_RES_ID", this.getTrackFilesId());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TITLES_RES_ID", this.getTrackTitlesId());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", this.getTrackDescriptionsId());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.TRACK_TYPES_RES_ID", this.getTrackTypesId());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", this.getPlaylistFileName());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Shows mPlaylist: the first call creates the adapter, and later calls swap its list. Scroll is
    * then restored. A pending autoplay runs only when the service is stopped, or is paused on
    * another list, because the condition groups as isStopped() || (isPaused() && !sameList).
    * Example: with autoPlayTrack 2 and the service paused on this same list, nothing is played,
    * yet autoPlayTrack still returns to -1.
    */
   private void refreshAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.mPlaylist, this.getRowLayoutId()));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(null != adapter) {
            adapter.setPlaylist(this.mPlaylist);
         }
      }

      this.restoreListScroll();
      if(this.mPlaylist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean sameList = this.mPlaylist.isSameList(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else if(this.playFirstTrack) {
            boolean sameList = this.mPlaylist.isSameList(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
               this.playTrack(0);
            }
         } else {
            return;
         }

         this.playFirstTrack = false;
      }

   }

   @Override
   public final void onTrackSelected(int position) {
      // Negative positions are ignored.
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Starts the track at trackIndex. The index is set on mPlaylist first, then the row's item is
    * looked up through the adapter; unless both that item and a service exist, nothing is sent.
    * The service gets this list and a play intent with TRACK_INDEX. If the service isn't bound
    * yet, the same intent also binds it, and onServiceConnected then redraws the UI.
    */
   private void playTrack(int trackIndex) {
      if(null != this.mPlaylist) {
         this.mPlaylist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = adapter != null?adapter.getItem(trackIndex):null;
      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.mPlaylist);
         this.audioService.errorCount = 0;
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", trackIndex);
         this.startService(intent);
         // Clearing the cached title view makes updatePlayerUi take the title from the service.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updatePlayerUi();
         }
      }

   }

   /**
    * Shuffle and repeat modes are kept in this named file, apart from the per-activity preferences
    * that hold scroll and track position.
    */
   private SharedPreferences getPlayerPreferences() {
      return this.getSharedPreferences("com.mivorio.dev585695.app721998.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode to the service, this playlist, the indicator and the stored preference.
    * commit writes before returning. A toast appears only for a non-empty message: the repeat
    * button passes one, while the menu passes null.
    */
   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.mPlaylist != null) {
         this.mPlaylist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences prefs = this.getPlayerPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(null != toastMessage && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * This playlist is shuffled, and the service's playlist is shuffled separately. The service's
    * copy is skipped when isSameInstance reports it identical to this one, so the same list is not
    * shuffled twice.
    */
   private void applyShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
      if(this.mPlaylist != null) {
         this.mPlaylist.shuffleMode = newMode;
         // Switching to SEQUENTIAL only changes the flag; no reordering call is made here.
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            this.mPlaylist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = newMode;
         if(newMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean shuffleNeeded = true;
            if(this.mPlaylist != null) {
               shuffleNeeded = !servicePlaylist.isSameInstance(this.mPlaylist);
            }

            if(shuffleNeeded) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(newMode);
      SharedPreferences prefs = this.getPlayerPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }

      if(null != toastMessage && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * readRepeatMode returns null only when no preferences object exists, because a missing key
    * reads as OFF. Only in that case do the playlist, then the service, then OFF decide, in that
    * order.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.readRepeatMode();
      if(mode == null) {
         if(this.mPlaylist != null) {
            mode = this.mPlaylist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Uses the same fallback order as getRepeatMode, ending in SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = this.readPlaylistMode();
      if(mode == null) {
         if(this.mPlaylist != null) {
            mode = this.mPlaylist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * A stored name that is not in the enum makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode readRepeatMode() {
      SharedPreferences prefs = this.getPlayerPreferences();
      return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
   }

   private Playlist.ShuffleMode readPlaylistMode() {
      SharedPreferences prefs = this.getPlayerPreferences();
      return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
   }

   /**
    * Uses per-activity preferences, so each screen class keeps its own list position under
    * listIndex.
    */
   private void restoreListScroll() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(null != prefs) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   private void savePlaybackState() {
      if(this.layoutManager != null) {
         // -1 comes back when no row is fully visible, for example on an empty list, and is stored
         // as 0.
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.mPlaylist != null) {
                  editor.putString("playerState", this.mPlaylist.playerState.name());
                  editor.putInt("currentTrack", this.mPlaylist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // When share is enabled, it is pinned to the toolbar with its own icon; otherwise it is
      // removed.
      if(this.shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable lists. An animation requested before the menu
      // existed starts now that the item does.
      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the radio entries that match the stored modes. Example: repeat ONE_TRACK checks
    * repeat_mode_single, while OFF or any other value checks repeat_mode_off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if(shuffleMenu != null) {
         SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
         if(shuffleSubMenu != null) {
            MenuItem shuffleItem = shuffleSubMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
            if(shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if(repeatMenu != null) {
         SubMenu repeatSubMenu = repeatMenu.getSubMenu();
         if(repeatSubMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatChoice = R.id.repeat_mode_off;
            switch(repeatMode) {
               case ONE_TRACK:
                  repeatChoice = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatChoice = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem repeatItem = repeatSubMenu.findItem(repeatChoice);
            if(repeatItem != null) {
               repeatItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // handled stays false for unknown ids and for the shuffle entries, so the superclass also
      // sees those selections.
      boolean handled = false;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         // The scroll position is saved before the manager rebuilds the list.
         case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         // The repeat entries need a playlist. Without one they fall through to the superclass.
         case R.id.repeat_mode_all:
            if(this.mPlaylist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if(this.mPlaylist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if(this.mPlaylist != null) {
               this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.share:
            {
               // The share text comes from the first source that yields something. First is the
               // service's now-playing text, skipped when it is no_track, plus the item URI when
               // shouldShareUri allows it; next is describeItem on this list's current track; last
               // is the app label. Example: title "Song" with a sharable URI gives
               // listening_to("Song"), a space, and the URI.
               String detailedMessage = "";
               if(this.audioService != null && this.audioService.isTrackLoaded()) {
                  String title = this.audioService.getNowPlayingText();
                  if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                     detailedMessage = this.getString(R.string.listening_to, title);
                  }

                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null && currentItem.shouldShareUri()) {
                     if(detailedMessage.length() > 0) {
                        detailedMessage = detailedMessage + " ";
                     }

                     detailedMessage = detailedMessage + currentItem.uri;
                  }
               } else if(this.mPlaylist != null && this.mPlaylist.getCurrentIndex() != -1) {
                  detailedMessage = this.describeItem(this.mPlaylist.getCurrentItem());
               }

               if(detailedMessage.length() == 0) {
                  detailedMessage = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
               }

               Intent sendIntent = new Intent(Intent.ACTION_SEND);
               sendIntent.setType("text/plain");
               sendIntent.putExtra(Intent.EXTRA_TEXT, detailedMessage);
               this.startActivity(sendIntent);
               handled = true;
               break;
            }
         case R.id.shuffle_mode_off:
            this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // Stop is sent as a start intent carrying the service's stop action, as play and pause
         // are.
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when a service is known, this screen has a list, and isSameList matches it with the
    * service's list.
    */
   private boolean isPlayingThisPlaylist() {
      return this.audioService != null && null != this.mPlaylist && this.mPlaylist.isSameList(this.audioService.getPlaylist());
   }

   /**
    * Builds a row's context menu. Each entry's item id is the row position, and its group id
    * selects the action: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An
    * invalid position adds nothing. A null item still gets the generic title plus the sound and
    * share entries.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      if(null != this.mPlaylist && this.mPlaylist.isValidIndex(position)) {
         AudioItem item = this.mPlaylist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry is offered only when the device reports a phone type.
         if(this.ringtoneEnabled && this.isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareTrackEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // menu.add stored the row position as the item id. An id of -1 marks an entry not built that
      // way, and it goes to the superclass.
      int position = item.getItemId();
      if(position == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Group 6 is handled after the switch and every other group is dispatched here. Unknown
      // groups go to the superclass.
      if(groupId != 6) {
         switch(groupId) {
            case 1:
               if(this.ringtoneEnabled) {
                  // A sound entry needs two grants, in this order. Write-settings comes first,
                  // through the settings screen and onActivityResult. Storage comes second,
                  // through requestStoragePermission, which ends in setAsSound.
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(1, position);
                  } else {
                     this.requestSettingsPermission(1, position);
                  }
               }
               break;
            case 2:
               if(this.notificationSoundEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(2, position);
                  } else {
                     this.requestSettingsPermission(2, position);
                  }
               }
               break;
            case 3:
               if(this.alarmSoundEnabled) {
                  if(this.canWriteSettings()) {
                     this.requestStoragePermission(3, position);
                  } else {
                     this.requestSettingsPermission(3, position);
                  }
               }
               break;
            case 4:
               if(this.shareTrackEnabled) {
                  Intent intent = null;
                  // Builds a text share for the chosen row. A missing playlist or item shows an
                  // error toast, and no share is started.
                  if(this.mPlaylist != null) {
                     AudioItem selected = this.mPlaylist.getItem(position);
                     if(selected != null) {
                        String detailedMessage = this.describeItem(selected);
                        if(detailedMessage.length() == 0) {
                           detailedMessage = this.getString(R.string.listening_to, AppInfo.getLabel(this, this.appLabelId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, detailedMessage);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if(intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            // Group 11 downloads a non-live, downloadable item and plays it when the download is
            // done. Each PendingIntent gets a fresh RequestCodes request code so it cannot match an
            // earlier PendingIntent built from an equal intent.
            case 11:
               if(null != this.mPlaylist) {
                  AudioItem audioItem = this.mPlaylist.getItem(position);
                  // Only downloadable items that are not live streams qualify; any other item is
                  // ignored without a message.
                  if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     int requestCode = RequestCodes.next();
                     Playlist playlist = this.mPlaylist;
                     String title = audioItem.title;
                     // The play request carries the track index, player type 0, this list's id,
                     // the manager prefix and the title when it is non-empty.
                     Intent playIntent = new Intent("com.mivorio.dev585695.app721998.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
                     if(playlist != null) {
                        playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_ID", playlist.id);
                     }

                     playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_MANAGER_PREFIX", this.getPlaylistManagerPrefix());
                     if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev585695.app721998.extra.TITLE", title);
                     }

                     // A PendingIntent that loads this screen's playlist file travels inside the
                     // play request.
                     Intent loadIntent = this.createManagerLoadIntent(this.getPlaylistFileName());
                     playIntent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     // With the cache service bound, the download starts directly with the play
                     // request attached. Otherwise the same request travels in an AUTOPLAY
                     // download intent.
                     if(playPendingIntent != null) {
                        if(this.cacheService != null) {
                           this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", true);
                           downloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY_INTENT", playPendingIntent);
                           this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;
            // Downloads only, without autoplay. The item must meet the same conditions as in group
            // 11.
            case 12:
               if(null != this.mPlaylist) {
                  AudioItem audioItem = this.mPlaylist.getItem(position);
                  if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                     if(this.cacheService != null) {
                        this.cacheService.download(audioItem.uri);
                     } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev585695.app721998.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the bound cache service; without it the entry does nothing.
               if(null != this.mPlaylist && this.cacheService != null) {
                  AudioItem audioItem = this.mPlaylist.getItem(position);
                  if(audioItem != null) {
                     this.cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
            case 14:
               // Groups 14 and 15 both play the row.
               this.playTrack(position);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            case 15:
               this.playTrack(position);
               getEventName();
               this.getActivityTitleForAnalytics();
               break;
            case 16:
               // Pause and stop (groups 16 and 17) act only when the row is the service's current
               // track on this same list, so another screen's playback is left untouched.
               if(this.audioService != null && this.mPlaylist != null && this.mPlaylist.isSameList(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case 17:
               if(this.audioService != null && this.mPlaylist != null && this.mPlaylist.isSameList(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                  this.audioService.errorCount = 0;
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            case 18:
               // Restarts from zero. For the service's current row it also seeks to 0. For any
               // row, when the cache service is bound, the stored progress is set to 0. The rows
               // are redrawn only when something was reset.
               if(this.audioService != null && this.mPlaylist != null) {
                  boolean reset = false;
                  if(this.mPlaylist.isSameList(this.audioService.getPlaylist()) && this.mPlaylist.isCurrentIndex(position)) {
                     this.audioService.errorCount = 0;
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if(this.cacheService != null) {
                        this.cacheService.setEntryProgress(this.mPlaylist.getUri(position), 0);
                     }

                     reset = true;
                  } else if(this.cacheService != null) {
                     this.cacheService.setEntryProgress(this.mPlaylist.getUri(position), 0);
                     reset = true;
                  }

                  if(reset) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if(null != this.mPlaylist) {
                  AudioItem audioItem = this.mPlaylist.getItem(position);
                  if(audioItem != null) {
                     // Deletes the cached copy directly, or through a DELETE intent when the cache
                     // service isn't bound.
                     if(this.cacheService != null) {
                        this.cacheService.deleteCache(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev585695.app721998.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev585695.app721998.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(item);
         }
      } else if(this.mPlaylist != null) {
         // Remembers the row and shows dialog 3, whose onPrepareDialog starts the fetch.
         AudioItem audioItem = this.mPlaylist.getItem(position);
         if(audioItem != null) {
            this.trackInfoItem = audioItem;
            this.showDialog(3);
         }
      }

      // Every handled group consumes the selection.
      return true;
   }

   /**
    * Records the pending sound type and row. If storage writing isn't granted yet, it either
    * explains first, when the platform says a rationale is due, or requests the permission with
    * the type as the request code; onRequestPermissionsResult then finishes the job. If the
    * permission is already granted, the sound is set at once and the pending state is cleared.
    */
   private void requestStoragePermission(int type, int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // The same listener serves both buttons, and only positive goes on to the system
                  // request.
                  switch(which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio239758.this.pendingPermissionType = -1;
                        Audio239758.this.pendingTrackIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio239758.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio239758.this.pendingPermissionType);
                        return;
                     default:
                        Audio239758.this.pendingPermissionType = -1;
                        Audio239758.this.pendingTrackIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio239758.this.pendingPermissionType = -1;
                  Audio239758.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         return;
      }

      switch(type) {
         case 1:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Both buttons get onOK, so its switch on which decides what happens. A back-press cancel goes
    * to onCancel instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOK).setNegativeButton(android.R.string.cancel, onOK).setOnCancelListener(onCancel).create().show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // grantResults can be empty when the request is interrupted.
      // Pending state is cleared for every request code, including codes passed to the superclass.
      switch(requestCode) {
         // Codes 1 to 3 are the sound types used as request codes. The row comes from
         // pendingTrackIndex, which is cleared only after this switch.
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Asks before opening the system write-settings screen for this app's package with request code
    * 50, and onActivityResult continues from there. Declining or cancelling clears the pending
    * state.
    */
   private void requestSettingsPermission(int type, int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio239758.this.pendingPermissionType = -1;
                  Audio239758.this.pendingTrackIndex = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev585695.app721998"));
                  Audio239758.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio239758.this.pendingPermissionType = -1;
                  Audio239758.this.pendingTrackIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio239758.this.pendingPermissionType = -1;
            Audio239758.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Below API 23 there is no runtime check here, so it returns true.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
   }

   /**
    * Takes the results of a fetch. It clears the task and the item, then, on the handler's thread,
    * swaps the progress dialog for the info dialog with the new content scrolled to the top.
    */
   void onTrackInfoReceived(final AudioItem item, final ShoutcastInfo info) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio239758.this.removeDialog(3);
               Audio239758.this.setTrackInfo(item, info);
               Audio239758.this.trackInfoScrollY = 0;
               Audio239758.this.showingTrackInfo = true;
               Audio239758.this.showDialog(2);
               Audio239758.this.differsFromLastBadHtml(item.uri);
            }
         });
      }
   }

   private boolean differsFromLastBadHtml(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * Builds dialog 2 (track info) and dialog 3 (indeterminate progress while fetching); other ids
    * go to the superclass. The info view is kept in trackInfoView for updateTrackInfoViews and for
    * saving its scroll.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialogInterface, int which) {
                  Audio239758.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  Audio239758.this.showingTrackInfo = false;
               }
            }).create();
            break;
         case 3:
            {
               ProgressDialog progressDialog = new ProgressDialog(this);
               dialog = progressDialog;
               progressDialog.setMessage(this.getString(R.string.getting_track_info));
               progressDialog.setIndeterminate(true);
               progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                     // Cancelling the progress dialog stops the fetch and removes the dialog, so
                     // the next showDialog(3) creates and prepares a fresh one.
                     if(Audio239758.this.trackInfoTask != null) {
                        Audio239758.this.trackInfoTask.cancel(true);
                        Audio239758.this.trackInfoTask = null;
                        Audio239758.this.trackInfoItem = null;
                        Audio239758.this.removeDialog(3);
                     }
                  }
               });
               break;
            }
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Runs each time a managed dialog is shown. Dialog 2 is refilled from the fields, and dialog 3
    * starts the fetch for trackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         this.updateTrackInfoViews();
      } else if(id == 3) {
         AudioItem item = this.trackInfoItem;
         if(item != null) {
            // For a live stream, a URI other than lastBadHtml starts a stream-info task. The same
            // URI gets empty info at once, without going to the network.
            if(item.type.isLiveStream()) {
               if(this.differsFromLastBadHtml(item.uri)) {
                  this.trackInfoItem = item;
                  ShoutcastInfoTask.Listener listener = this.createShoutcastInfoListener(item);
                  ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               this.onTrackInfoReceived(item, ShoutcastInfo.empty());
               return;
            }

            this.trackInfoItem = item;
            TrackMetadataListener listener = this.createTrackMetadataListener(item);
            // Asset items are read through an asset file descriptor. Example: assetFolder "audio"
            // with uri "a.mp3" opens "audio/a.mp3", and a null or empty folder opens the uri
            // alone. An IOException clears the fetch and posts the error runnable.
            if(item.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(listener);
               this.trackInfoTask = assetTask;
               try {
                  String uri = item.uri;
                  String folder = this.mPlaylist.assetFolder;
                  String path = folder != null && !"".equals(folder)?folder + "/" + uri:uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if(this.handler != null) {
                     this.handler.post(this.createTrackInfoErrorRunnable(item));
                  }
                  return;
               }
            }

            // Any other item is fetched by its URI.
            UrlMetadataTask metadataTask = new UrlMetadataTask(listener);
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
         }

         // With no item to fetch, the missing-info runnable is posted.
         if(this.handler != null) {
            this.handler.post(this.createTrackInfoMissingRunnable());
         }
      }
   }

   /**
    * Writes the track-info fields into the info dialog's views, when the dialog exists.
    */
   void updateTrackInfoViews() {
      // Works only while the dialog is shown and its view exists. Each field shows its heading,
      // rule and text when it is non-empty and hides all three otherwise. An empty title falls
      // back to track_has_no_title.
      if(this.showingTrackInfo && this.trackInfoView != null) {
         TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
         if(titleText != null) {
            if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
               titleText.setText(this.trackInfoTitle);
            } else {
               titleText.setText(this.getString(R.string.track_has_no_title));
            }
         }

         View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
         if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }

            if(artistText != null) {
               artistText.setText(this.trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if(artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }

            if(artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }

            if(artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
         View albumLine = this.trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
         if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }

            if(albumText != null) {
               albumText.setText(this.trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if(albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }

            if(albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }

            if(albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
         View yearLine = this.trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
         if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }

            if(yearText != null) {
               yearText.setText(this.trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if(yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }

            if(yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }

            if(yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
         if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }

            if(shoutcastText != null) {
               shoutcastText.setText(this.trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if(shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }

            if(shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }

            if(shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
         if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }

            if(descriptionText != null) {
               descriptionText.setText(this.trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);
               // The scroll is restored in a posted runnable, so it runs after the new text has
               // been laid out.
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if(scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, Audio239758.this.trackInfoScrollY);
                     }
                  });
               }
               return;
            }
         } else {
            if(descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }

            if(descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }

            if(descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }
         return;
      }
   }

   /**
    * Clears the pending fetch: its task and item.
    */
   void resetTrackInfo() {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
   }

   /**
    * New info opens the dialog at the top.
    */
   void prepareTrackInfoDialog() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
    * sound request is pending, the storage step runs next; otherwise the pending request is
    * dropped. Every result still goes to the superclass.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
               this.requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * A missing TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE rules the device
    * out.
    */
   private boolean isPhoneCapable() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Runs these checks in order, each failing with its own toast: storage is mounted, a playlist
    * exists, the row is valid, the item is not a live stream, and, for ringtones, the device is a
    * phone. SetRingtoneService then gets the item, the asset folder and the type, and its result
    * comes back as a RINGTONE_SET or ERROR broadcast.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if(isStorageMounted()) {
         if(null != this.mPlaylist) {
            AudioItem item;
            if(this.mPlaylist.isValidIndex(trackIndex)) {
               item = this.mPlaylist.getItem(trackIndex);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.AUDIO_FOLDER", this.mPlaylist.assetFolder);
               intent.putExtra("com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_TYPE", soundType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps a RingtoneManager type to its label. Any type other than alarm, ringtone or notification
    * throws IllegalArgumentException.
    */
   private String getTypeLabel(int type) {
      if(type != RingtoneManager.TYPE_ALARM) {
         switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
               return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
               return this.getString(R.string.notification_sound);
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      }

      return this.getString(R.string.alarm_sound);
   }

   private static boolean isStorageMounted() {
      // Read-only or absent storage fails the check.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Builds the share text. The details follow the title in parentheses, in the order artist,
    * album, year, joined by ", ". Example: title "Song", artist "Band", no album and year "1999"
    * give "Song (Band, 1999)". A sharable URI is appended after a space. Without a title, the URI
    * alone is used. The result is always wrapped in listening_to.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasAlbum) {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(hasYear) {
                  details = details + year;
               }

               title = details + ")";
            }

            if(item.shouldShareUri()) {
               text = (title.length() > 0?title + " ":title) + item.uri;
            } else {
               text = title;
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Handles clicks on the control bar. Previous and next go to the service only while it plays
    * this list; otherwise they just move this list's current index and redraw the rows.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            // Play hands this list to the service and restarts at the list's current index, or at
            // 0 when there is no list.
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.mPlaylist);
               this.audioService.errorCount = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.mivorio.dev585695.app721998.extra.TRACK_INDEX", this.mPlaylist != null?this.mPlaylist.getCurrentIndex():0);
               intent.putExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.mPlaylist != null) {
               this.mPlaylist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingThisPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.mPlaylist != null) {
               this.mPlaylist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch(repeatMode) {
               case OFF:
                  this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * If the menu doesn't exist yet, the request is kept in startProgressWhenReady for
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Redraws the control bar. When the service plays this list, it enables the seek bar, sets its
    * maximum to the duration, shows the position and total time (0:00 for -1), starts
    * progressRunnable while playing and installs the seek listener. Otherwise it disables and
    * zeroes everything, shows no_track, stops the blink and redraws the rows.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isTrackLoaded()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced only when the title view was dropped, no status exists, or
               // the status is no_track, so an existing title is not overwritten.
               if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // A drag by the user seeks the service only while it plays this list. The time
                  // label follows the thumb in every case.
                  if(fromUser && Audio239758.this.audioService != null) {
                     if(Audio239758.this.isPlayingThisPlaylist()) {
                        Audio239758.this.audioService.seekTo(progress);
                     }

                     Audio239758.this.setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
            if(playlistAdapter != null) {
               playlistAdapter.notifyDataSetChanged();
            }
         }
      }

   }

   /**
    * The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
    * start an expand.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent(this.getPlaylistManagerPrefix() + "action.LOAD", null, this, this.getPlaylistManagerClass());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", this.getPlaylistFileName());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * The manager's static playlist is set before the SAVE request is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent(this.getPlaylistManagerPrefix() + "action.SAVE", null, this, this.getPlaylistManagerClass());
      intent.putExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.FILENAME", this.getPlaylistFileName());
      this.setManagerPlaylist(this.mPlaylist);
      this.startService(intent);
   }

   /**
    * The pause button shows only while this list is playing. Whenever both buttons are found,
    * exactly one of them is visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean showPause = isPlaying && this.isPlayingThisPlaylist();

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the active colour. SEQUENTIAL and any
    * other value reset the shuffle icon and tint it with the inactive colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(null != shuffleButton) {
         switch(shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }

   }

   /**
    * ONE_TRACK swaps in the repeat-one icon. For ALL_TRACKS, the second setColorFilter replaces
    * the first, so the icon ends up tinted with activeColor in SRC_IN.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatIndicator != null) {
         switch(repeatMode) {
            case OFF:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }

   }

   /**
    * One Toast is reused, so a new message replaces the visible one instead of queuing behind it.
    */
   private void showToast(String msg) {
      if(msg != null && msg.length() > 0) {
         if(this.mToast == null) {
            this.mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.mToast != null) {
            this.mToast.setText(msg);
            this.mToast.show();
         }
      }

   }

   private void setTotalTimeText(String totalTime) {
      if(this.mTotalTimeView == null) {
         this.mTotalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.mTotalTimeView != null) {
         this.mTotalTimeView.setText(totalTime);
      }

   }

   private void setCurrentTimeText(String currentTime) {
      if(this.mCurrentTimeView == null) {
         this.mCurrentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.mCurrentTimeView != null) {
         this.mCurrentTimeView.setText(currentTime);
      }

   }

   /**
    * statusText is updated even when no title view exists, so the text is still saved and
    * restored.
    */
   private void setTrackTitle(String trackTitle) {
      this.statusText = trackTitle;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(trackTitle);
      }

   }

   /**
    * Runs only once the time label is known, and leaves the label visible.
    */
   private void stopBlink() {
      if(this.blinkTimer != null && this.mCurrentTimeView != null) {
         this.blinkTimer.stop();
         this.mCurrentTimeView.setVisibility(View.VISIBLE);
      }

   }

   private void startBlink() {
      if(this.blinkTimer != null) {
         this.blinkTimer.start();
      }

   }

   /**
    * True only with a bound cache service, a non-empty name, and an existing file of that name in
    * the service's cache directory.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCacheDirectory(), fileName).exists();
   }

   private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
      // ShoutcastInfo.empty() is compared by reference. With stream info, the song title follows the
      // item title after a blank line: "Station" and "Song" give "Station\n\nSong" where the line
      // separator is "\n". A non-zero status reads as online.
      if(info != null && info != ShoutcastInfo.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if(info.getStreamTitle().length() > 0) {
            this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         this.trackInfoShoutcast = new StringBuilder()
               .append(this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator)
               .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
               .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      // The metadata fields start empty for stream and non-stream items alike. The description
      // always comes from the item.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Used when playback stops: the bar goes to 0 and the label to 0:00, and the title is left
    * alone.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   // hands the loaded playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist playlist) {
      if(this.audioService != null && playlist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.debugLog();
            // When the service's list isEqualTo the new one, its index is kept. When isSameList
            // fails, the method returns and leaves the service untouched. For the same list, the
            // service's index is kept if its item matches the service's current item. Otherwise
            // that item is searched for in the new list, first with indexOf and then by URI, and
            // applied if valid. Example: an item found at index 4 by URI makes 4 the new list's
            // current index.
            if(!servicePlaylist.isEqualTo(this.mPlaylist)) {
               if(!servicePlaylist.isSameList(playlist)) {
                  return;
               }

               int currentIndex = servicePlaylist.getCurrentIndex();
               if(currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                  AudioItem serviceItem = this.audioService.getCurrentItem();
                  if(serviceItem != null) {
                     currentIndex = playlist.indexOf(serviceItem);
                     if(currentIndex == -1) {
                        currentIndex = playlist.indexOfUri(serviceItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }

               if(playlist.isValidIndex(currentIndex)) {
                  playlist.setCurrentIndex(currentIndex);
               }
            }

            // The new list takes over the service's player state.
            playlist.playerState = this.audioService.getState();
         }

         // Reached when the service has no list or the lists match, and the new list then replaces
         // the service's list.
         this.audioService.setPlaylist(playlist);
         this.audioService.errorCount = 0;
      }
   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Fixed answers the base activity asks for: analytics type "Audio", no custom window colour,
    * not a detail screen, and the toolbar on.
    */
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {}

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev585695.app721998.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev585695.app721998.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
    * stored modes, sync it to the service and redraw. NOT_LOADED starts an expand. An ERROR
    * carrying ERROR_EXPANDING stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if((Audio239758.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
            // Computed before mPlaylist is replaced, so it compares the service's list with the
            // old one. The service gets the new list only if it had none or was playing the old
            // one.
            boolean replaceServicePlaylist = Audio239758.this.audioService != null && (Audio239758.this.audioService.getPlaylist() == null || Audio239758.this.audioService.getPlaylist().isSameList(Audio239758.this.mPlaylist));
            Playlist.RepeatMode loadedRepeatMode = Audio239758.this.getRepeatMode();
            Playlist.ShuffleMode loadedShuffleMode = Audio239758.this.getPlaylistMode();
            Playlist loadedPlaylist = Audio239758.this.getManagerPlaylist();
            if(loadedPlaylist != null) {
               Audio239758.this.mPlaylist = loadedPlaylist;
               Audio239758.this.mPlaylist.repeatMode = loadedRepeatMode;
               Audio239758.this.mPlaylist.shuffleMode = loadedShuffleMode;
               Audio239758.this.syncServicePlaylist(Audio239758.this.mPlaylist);
               Audio239758.this.refreshAdapter();
               Audio239758.this.updateModeIndicators();
               // A loaded list is saved back. The expanded case skips this step, since
               // expandPlaylist already asked the manager to save.
               Audio239758.this.savePlaylist();
               if(replaceServicePlaylist) {
                  Audio239758.this.audioService.setPlaylist(Audio239758.this.mPlaylist);
                  Audio239758.this.audioService.errorCount = 0;
               }

               Audio239758.this.updatePlayerUi();
               if(Audio239758.this.audioService != null && Audio239758.this.isPlayingThisPlaylist() && Audio239758.this.audioService.getState() == AudioService.State.Paused) {
                  Audio239758.this.startBlink();
               }
            }
         } else if((Audio239758.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
            Audio239758.this.expandPlaylist();
         } else if((Audio239758.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
            boolean replaceServicePlaylist = Audio239758.this.audioService != null && (Audio239758.this.audioService.getPlaylist() == null || Audio239758.this.audioService.getPlaylist().isSameList(Audio239758.this.mPlaylist));
            Playlist.RepeatMode expandedRepeatMode = Audio239758.this.getRepeatMode();
            Playlist.ShuffleMode expandedShuffleMode = Audio239758.this.getPlaylistMode();
            Playlist expandedPlaylist = Audio239758.this.getManagerPlaylist();
            if(expandedPlaylist != null) {
               Audio239758.this.mPlaylist = expandedPlaylist;
               Audio239758.this.mPlaylist.repeatMode = expandedRepeatMode;
               Audio239758.this.mPlaylist.shuffleMode = expandedShuffleMode;
               Audio239758.this.syncServicePlaylist(Audio239758.this.mPlaylist);
               Audio239758.this.refreshAdapter();
               Audio239758.this.updateModeIndicators();
               if(replaceServicePlaylist) {
                  Audio239758.this.audioService.setPlaylist(Audio239758.this.mPlaylist);
                  Audio239758.this.audioService.errorCount = 0;
               }
            }

            Audio239758.this.stopRefreshAnimation();
         } else if(!(Audio239758.this.getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action) && (Audio239758.this.getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev585695.app721998.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               // valueOf throws IllegalArgumentException for a status name outside the enum.
               PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
               switch(status) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     Audio239758.this.stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Follows the player's broadcasts, but drops all of them while the service is not playing this
    * screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio239758.this.isPlayingThisPlaylist()) {
            return;
         }

         if("com.mivorio.dev585695.app721998.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.STATE");
            intent.getIntExtra("com.mivorio.dev585695.app721998.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a State name. valueOf throws NullPointerException
            // when the extra is missing and IllegalArgumentException for an unknown name.
            switch(AudioService.State.valueOf(stateName)) {
               // Preparing shows the new title and the pause button and zeroes the seek bar.
               // Stopped resets the bar and blanks a real title. Playing redraws the whole bar.
               // Paused shows play and starts the blink.
               case Preparing:
                  if(Audio239758.this.audioService != null) {
                     Audio239758.this.setTrackTitle(Audio239758.this.audioService.getNowPlayingText());
                  }

                  Audio239758.this.updatePlayPauseButtons(true);
                  Audio239758.this.stopBlink();
                  if(Audio239758.this.seekBar != null) {
                     Audio239758.this.seekBar.setProgress(0);
                  }

                  Audio239758.this.setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  Audio239758.this.resetSeekBar();
                  Audio239758.this.updatePlayPauseButtons(false);
                  Audio239758.this.stopBlink();
                  if(Audio239758.this.statusText != null && !Audio239758.this.statusText.equals(Audio239758.this.getString(R.string.no_track))) {
                     Audio239758.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio239758.this.updatePlayerUi();
                  Audio239758.this.updatePlayPauseButtons(true);
                  Audio239758.this.stopBlink();
                  break;
               case Paused:
                  Audio239758.this.updatePlayPauseButtons(false);
                  Audio239758.this.startBlink();
                  break;
               default:
                  break;
            }

            // The rows are redrawn after every state change so they reflect the new state.
            RecyclerView.Adapter adapter = Audio239758.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev585695.app721998.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio239758.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev585695.app721998.extra.SEEK_POSITION", 0);
               Audio239758.this.seekBar.setProgress(position);
               Audio239758.this.setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if("com.mivorio.dev585695.app721998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and a real title is showing.
            if(trackTitle != null && trackTitle.length() != 0) {
               if(Audio239758.this.audioService != null && Audio239758.this.audioService.getState() == AudioService.State.Stopped && Audio239758.this.statusText != null && !Audio239758.this.statusText.equals(Audio239758.this.getString(R.string.no_track))) {
                  trackTitle = "";
               }
            } else {
               trackTitle = Audio239758.this.getString(R.string.no_track);
            }

            Audio239758.this.setTrackTitle(trackTitle);
         } else if(!"com.mivorio.dev585695.app721998.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev585695.app721998.broadcast.ERROR".equals(action)) {
            // The error message replaces the title.
            String errorMessage = intent.getStringExtra("com.mivorio.dev585695.app721998.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio239758.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // reconciles the cache service's per-item states with the playlist and the player
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, because both callbacks dereference it.
       */
      Audio239758 activity;

      @Override
      protected final void onPostExecute(Object result) {
         // Redraws the rows only if the sync changed an entry and the task wasn't cancelled.
         Boolean needsUpdate = (Boolean)result;
         if(!this.isCancelled() && needsUpdate && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }

      /**
       * For each row with a cache entry, makes the downloaded flag agree with the file on storage
       * and with the status. A row whose flag is set but whose file is gone loses the flag. A
       * DOWNLOADED status without the flag gains it if the file exists, and otherwise falls back
       * to NONE. Returns whether any entry changed.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.mPlaylist;
         boolean needsUpdate = false;
         if(playlist != null && this.activity.cacheService != null) {
            boolean storageAvailable = ConnectivityHelper.isStorageAvailable();
            boolean networkAvailable = ConnectivityHelper.isConnected();
            if(this.activity.audioService != null) {
               boolean samePlaylist = this.activity.mPlaylist.isSameList(this.activity.audioService.getPlaylist());
               // When the service plays another list, each row is compared with AudioItem.empty().
               AudioItem current = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
               int count = this.activity.mPlaylist.size();
               needsUpdate = false;
               for(int k = 0; k < count && !this.isCancelled(); ++k) {
                  AudioItem audioItem = this.activity.mPlaylist.getItem(k);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     boolean sameItem = audioItem.isSameTrack(current);
                     if(this.activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                              this.activity.cacheService.setEntryFlag(uri, false);
                              needsUpdate = true;
                           }
                        } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.cacheService.setEntryFlag(uri, true);
                           } else {
                              this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                           }

                           needsUpdate = true;
                        }

                        CacheItem.CacheState state = cacheItem.status;
                        // With a network, a QUEUED entry that is downloadable and not a live
                        // stream starts downloading. A PLAYING or STREAMING entry that is no
                        // longer the service's current track becomes STOPPED.
                        if(networkAvailable && state == CacheItem.CacheState.QUEUED) {
                           if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                              this.activity.cacheService.download(audioItem.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem)) {
                           this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                           needsUpdate = true;
                        }
                     }

                     // The service's current row becomes STREAMING or PLAYING while playing and
                     // PAUSED while paused, and otherwise keeps its status.
                     if(samePlaylist && sameItem) {
                        if(this.activity.audioService.isPlaying()) {
                           if(this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.PLAYING);
                           }

                           needsUpdate = true;
                        } else if(this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.PAUSED);
                           needsUpdate = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service only the file checks run. Rows that are already consistent are
               // skipped by continue and don't set needsUpdate.
               int count = this.activity.mPlaylist.size();
               needsUpdate = false;
               for(int k = 0; k < count && !this.isCancelled(); ++k) {
                  AudioItem audioItem = this.activity.mPlaylist.getItem(k);
                  if(audioItem != null) {
                     String uri = audioItem.uri;
                     if(this.activity.cacheService.hasEntry(uri)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setEntryFlag(uri, false);
                        } else {
                           if(cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                              this.activity.cacheService.setEntryFlag(uri, true);
                           } else {
                              this.activity.cacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        needsUpdate = true;
                     }
                  }
               }
            }
         } else if(this.activity.mPlaylist != null) {
            AudioCacheService cacheService = this.activity.cacheService;
         }

         return needsUpdate;
      }

      @Override
      protected final void onCancelled() {}
   }
}
