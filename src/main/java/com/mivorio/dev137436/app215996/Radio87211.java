/*
 * Runs a radio track-list screen. It builds or loads a playlist, shows it in a RecyclerView and
 * drives a bound AudioService by starting it with play, pause, stop, previous and next action
 * intents. Loading, expanding and saving the playlist happen in a separate playlist manager
 * service, which reports back through local broadcasts to PlaylistManagerReceiver; that receiver
 * replaces the playlist field and syncs it into the audio service. AudioServiceReceiver keeps the
 * title, time text, seek bar and play/pause buttons in step with the player, and a blink timer
 * flashes the time while paused. Service binding and receiver registration happen in onStart and
 * are undone in onStop.
 */
package com.mivorio.dev137436.app215996;

import android.Manifest;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Radio87211 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Keys in the activity's own private preferences, written by savePlaybackState. Only
     * LIST_INDEX_KEY is read back here, by refreshPlaylistView, to restore the list's scroll
     * position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Sent as the MAX_AGE_MILLISECS extra of the load request: 24 × 60 × 60 × 1000 = 86,400,000
     * ms, one day. onCreate passes it on a plain start and passes NO_AGE_LIMIT (0) when the
     * track-info dialog or a pending fetch is being restored; onRestart also uses the one-day
     * value.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    private static final long NO_AGE_LIMIT = 0L;
    /**
     * Ids for the managed-dialog path of showDialog, onCreateDialog and onPrepareDialog.
     * TRACK_INFO shows the collected trackInfo fields, and GETTING_TRACK_INFO is the indeterminate
     * spinner whose onPrepareDialog starts the fetch.
     */
    protected static final int DIALOG_ID_TRACK_INFO = 2;
    protected static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings page opened by requestWriteSettingsPermission.
     * onActivityResult matches it and then replays the pending set-as request.
     */
    private static final int RESPONSE_CODE_IS_ALLOWED_TO_WRITE_SETTINGS = 50;

    /**
     * Shared by every instance of the screen and read only by isParentReachable.
     */
    private static Helper parentHelper = new Helper();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set while cacheConnection is connected. When it is null, the cache actions in the context
     * menu start AudioCacheService with a DOWNLOAD or DELETE intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio87211.CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog uses it to fill the
     * sections, and onSaveInstanceState reads its scroll view's position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog. It is captured in
     * onSaveInstanceState while the dialog is showing, restored in onCreate, and reset to 0
     * whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track-info dialog displays. showTrackInfo or the
     * metadata callback fills them before showDialog, and they travel through the instance-state
     * bundle so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the spinner dialog is shown, and
     * onPrepareDialog reads it to start the matching task. It is saved as a Parcelable, so a
     * recreated activity starts the fetch again when the spinner is re-shown.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task. It is cancelled when the spinner is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    MetadataTask currentTask;
    /**
     * URI of the last live stream whose statistics came back null or as ShoutcastInfo.empty().
     * isNewHtml compares against it, so that stream skips the statistics query on later requests;
     * it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a list that the playlist manager must expand. It
     * decides whether onCreate loads from the manager or builds the list in place, whether onStop
     * saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the bound service exist. It is
     * cleared after use and set to false in onCreate.
     */
    private boolean autoPlayPending;
    private boolean pausedForRetain;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only while the options menu keeps the refresh item. refreshInProgress
     * records a progress request made before that item existed, and refreshNeeded decides whether
     * the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is showing. Its OK and cancel handlers clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It can be a different object from the one the service plays, so
     * isPlayingPlaylist compares the two with matches.
     */
    private Playlist playlist;
    private CacheHelper pendingTask;
    /**
     * Views looked up lazily with findViewById on first use. onStop nulls trackTitleView and
     * seekBar, and playTrack nulls trackTitleView, so the next refreshPlaybackUi looks the title
     * view up again and writes the new now-playing title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not resolved yet. onCreate fills it from StationNames, and both share paths use it
     * for the fallback text when no track text can be built.
     */
    int stationNameId = -1;
    /**
     * -1 in either field means no set-as request is pending. The pair survives the trip through
     * the write-settings page or the permission prompt, and every exit path, granted or not, puts
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamType playerMode = StreamType.STREAM;
    /**
     * One Toast reused by showToast, so repeated messages update the same toast through setText.
     */
    private Toast toast = null;
    /**
     * Tints for control icons and text, set by applyToolbarTheme. fallbackTint is a secondary
     * colour derived from the toolbar's primary colour, or equals currentTint when the theme has
     * no toolbar style.
     */
    private int currentTint = ThemeColors.TEXT_ON_DARK;
    private int fallbackTint = ThemeColors.TEXT_ON_DARK;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, so bind and unbind stay paired.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the set-as and share entries in the context menu and their handlers in
     * onContextItemSelected; the ringtone entry also needs telephony. All four start as false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    /**
     * Visibility that the next blink tick applies to the time text; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and the service plays
     * it, and then resets the field to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * controls, reconciles this screen's playlist with the service's and then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; a binder of any other type throws
            // ClassCastException on this cast. The service reference can still be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this screen's playlist starts the time text blinking at
            // once, as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            // There are three cases. A service with no playlist, or an empty one, takes this one
            // without starting playback. A service holding a matching playlist has its instance
            // adopted here, so both sides share one index and state. A service on any other
            // playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio87211.this.playlist);
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                } else if (Radio87211.this.playlist.matches(playlist)) {
                    Radio87211.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    AudioListAdapter tracksAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (tracksAdapter != null) {
                        tracksAdapter.setPlaylist(playlist);
                    }
                }
                // Auto-play runs here only when the playlist already exists. When it does not,
                // refreshPlaylistView runs the same step after the playlist arrives. An explicit
                // track wins over autoPlayPending, which plays index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. While it is connected, cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is merged into this screen's own, which is selected as soon as
            // it binds, before any download or status call reaches it.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.selectFile("Radio87211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Called on each BlinkTimer tick while the player is paused, alternating the time text between
     * visible and invisible. stopBlinking stops the timer and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying is
     * true, so it stops by itself after a pause or stop. A position of -1 shows 0:00, and the seek
     * bar is still given -1, which SeekBar clamps to its minimum of 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track. The title gets up to three details in parentheses:
     * title T, artist A and year Y give "T (A, Y)". A public URL is appended after a space.
     * Without a title the URI is used alone, and with a null track the argument is empty. The
     * result always goes through the listening_to format string.
     */
    private String buildListeningText(AudioItem track) {
        String listeningTo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first detail present opens the parenthesis and each later one adds ", ". For
                // example, title T with no artist, album B and year Y gives "T (B, Y)"; title T
                // with only year Y gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // With hasPublicUrl the URI follows the title after one space, for example "T (A)
                // " followed by the URI. Otherwise the title stands alone.
                listeningTo = track.hasPublicUrl() ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    listeningTo = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Saves the request code and track before asking for storage permission, because the grant
     * arrives later in onRequestPermissionsResult, which reads pendingTrackIndex. Request codes 1,
     * 2 and 3 map to the ringtone, notification and alarm types.
     */
    private void setAsWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any value other than PERMISSION_GRANTED takes the ask-first path.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog comes first.
            // Its positive button then asks for the permission with the saved pendingRequestCode,
            // not the local parameter.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Only the positive button goes on to request the permission,
                                    // and every other outcome clears the pending pair.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio87211.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No rationale is needed, so the system prompt is shown straight away. The decision
            // comes back in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The permission is already held, so no callback will follow. The request is carried out
        // now and the pending pair is cleared here.
        switch (requestCode) {
            case 1:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // An unknown code does nothing, but still clears the pending pair below.
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back
     * later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one makes
     * PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.LOAD", null, this, Radio87211_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", "Radio87211_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(serviceIntent);
    }

    /**
     * Shows the track-info dialog from stream statistics, or with only the item title and
     * description when info is null or empty; the asset-open failure path also comes here with
     * null. The task fields are cleared at once, and the dialog work is posted to the handler
     * created with the activity. Artist, album and year are always blanked on this path.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The spinner is removed rather than dismissed, so the next showDialog for it
                    // goes through onCreateDialog again and builds a fresh one.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String info_text = "";
                    // A null result or the shared empty ShoutcastInfo both mean there is nothing to
                    // report: only the item title is shown and the status text stays empty.
                    if (!(info == null || info == ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0) {
                            // Two line separators put the stream's own title below the item title
                            // with a blank line between, for example "Station", an empty line,
                            // then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The online field picks online when it is non-zero. The listener counts,
                        // peak, max and bitrate follow, one per line.
                        info_text = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info_text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the screen's playlist and the service's, which can be different
     * objects. It then stores the name under PLAYLIST_MODE, which getShuffleMode and later
     * playlist builds read. commit writes synchronously. A null or empty message shows no toast,
     * which is how the options-menu items call it.
     */
    private void setShuffleMode(Playlist.Order mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.order = mode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.order = mode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist directly, and the
     * name is stored under REPEAT_MODE. A playlist replaced later by PlaylistManagerReceiver is
     * set back to Repeat.OFF there.
     */
    private void setRepeatMode(Playlist.Repeat mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeat = mode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside touch goes to the separate cancel listener instead, so callers reset their pending
     * state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing is true and the service is playing this screen's playlist;
     * in every other case play is shown. Exactly one of the two buttons is visible whenever both
     * exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path that exists on disk. CacheSyncTask
     * uses it to decide whether a cache record still has its file.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml. onPrepareDialog then shows empty
     * statistics instead of starting a ShoutcastTask.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Stores the request the same way setAsWithPermission does, then offers to open the system
     * write-settings page for this package. On return, onActivityResult replays the stored request
     * if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the positive button opens the settings screen, and every
                                // other outcome clears the pending request.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app215996"));
                                startActivityForResult(intent, RESPONSE_CODE_IS_ALLOWED_TO_WRITE_SETTINGS);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Syncs a freshly loaded playlist with the one the audio service holds.
    private void syncServicePlaylist(Playlist loaded) {
        // Does nothing without both a service and a loaded playlist. A service playlist that is
        // not this screen's instance but matches the loaded one gives its current index and player
        // state to the loaded copy; an unrelated one stops the method. Then the loaded playlist
        // replaces the service's, and also when the service had none.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                if (!current.sameAs(this.playlist)) {
                    if (!current.matches(loaded)) {
                        // The service is on an unrelated playlist, which keeps playing untouched.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The stored index is used only if it points at the item the service reports
                    // as current. Otherwise the item is looked up in the loaded list, first as an
                    // item and then by URI; for example a stale index 3 with the current item now
                    // at position 5 becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOfItem(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's own current
                    // index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a playlist, whether or not an index was copied.
                loaded.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setCurrentTimeText(String value) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(value);
        }
    }

    /**
     * -1 means no tint was supplied. Then the tint becomes the text colour readable on the theme's
     * primary colour, or keeps its previous value (TEXT_ON_DARK at first) when the theme has no
     * toolbar style. -1 is also the int value of opaque white, so a white tint takes this path
     * too. SRC_IN recolours the icon shapes, and the title and time text take the same colour.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int styleResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                swatchColor = ThemeColors.getTextColorOn(ThemeColors.getPrimaryColor(this, styleResId));
                this.currentTint = swatchColor;
            }
        } else {
            this.currentTint = swatchColor;
        }
        // fallbackTint starts equal to currentTint and is replaced by the secondary colour only
        // when a toolbar style exists.
        this.fallbackTint = this.currentTint;
        int styleResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            this.fallbackTint = ThemeColors.getSecondaryColor(ThemeColors.getPrimaryColor(this, styleResId), this.currentTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.currentTint);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.currentTint);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.currentTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting a ringtone requires mounted external storage and a file-based item. Live streams are
     * refused, and a ringtone is refused on devices without telephony.
     */
    private void setAsRingtoneType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                // An out-of-range index leaves audioItem null, which shows the could-not-get-item
                // toast.
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist's
                        // folder and the type. Its result is broadcast as RINGTONE_SET or ERROR,
                        // the actions SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(String value) {
        this.statusText = value;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(value);
        }
    }

    /**
     * Moves the screen's playlist to the index, hands it to the service and starts the play action
     * with TRACK_INDEX. The adapter lookup decides whether anything plays: no adapter, no item or
     * no service means nothing starts, though the playlist's index has already moved. If the
     * service is not bound, the same intent binds it, and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPlayWhenReady(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulled so that refreshPlaybackUi, which sets the title only when this view is null,
            // writes the new track's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types and throws for anything else. The
     * values match those passed to setAsRingtoneType.
     */
    private String getSetAsTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Lower-cases the literal and appends "_event", giving "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from the expander settings through the manager's static
     * setCurrentPlaylist, then starts EXPAND with the four resource arrays. The result is saved to
     * the same JSON file that loadPlaylist reads. Completion arrives as PLAYLIST_EXPANDED, which
     * stops the progress started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87211_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio87211/radio_playlist_215996_137436_87211";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The rebuilt list takes the stored shuffle order, and its repeat is always OFF.
        expander.order = getShuffleMode();
        expander.repeat = Playlist.Repeat.OFF;
        expander.playlistId = getClass().getName();
        Radio87211_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87211_track_files);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87211_track_titles);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87211_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87211_track_types);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", "Radio87211_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
     * saved list position (0 by default). Pending auto-play needs both a playlist and the service.
     * It plays only when the service is stopped, or paused on a different playlist, so a track
     * paused on this same list is not restarted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio87211));
        } else {
            AudioListAdapter tracksAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (tracksAdapter != null) {
                tracksAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(int) is the Activity's own per-class file. It is not the shared
        // AudioActivity file returned by this class's no-argument getPreferences(), which holds
        // the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is used up even when playback was not started, so a later
                // refresh does not retry it.
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Fixed-name preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity file that savePlaybackState writes.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored order comes first. Without one, the screen playlist's order is used, then the
     * service's, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored name
     * is not an Order constant.
     */
    private Playlist.Order getShuffleMode() {
        Playlist.Order mode = getPreferences().contains("PLAYLIST_MODE") ? Playlist.Order.valueOf(getPreferences().getString("PLAYLIST_MODE", null)) : null;
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.order;
            }
            if (this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }
            mode = Playlist.Order.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, where -1 (no row fully visible) becomes 0, and, when a
     * playlist exists, its player-state name and current index. Nothing is saved before the layout
     * manager exists. It runs in onPause and before a refresh rebuilds the list.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (this.playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, this.playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tells whether service events concern this screen. AudioServiceReceiver ignores every
     * broadcast while this is false, and the play/pause buttons and blinking depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Forces the time text visible after stopping, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API level M, WRITE_SETTINGS has no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as having telephony. PHONE_TYPE_NONE means no
        // phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
     * calls this again once the item exists. Otherwise the item's action view expands at once and
     * the flag is cleared.
     */
    private void startProgress() {
        this.refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Updates the controls only while the service plays this screen's playlist. When the service
     * is active it sets the title (only if the title view is still null), shows the position or
     * 0:00 for -1, and starts the once-a-second updater while playing; otherwise it shows 0:00.
     * The buttons follow isPlaying in both cases.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingTitle());
                }
                int currentPosition = this.audioService.getPosition();
                setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot first, and the SAVE request for the JSON
     * file is started after it.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.action.SAVE", null, this, Radio87211_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", "Radio87211_playlist.json");
        Radio87211_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Track info is offered only when the item exists. The set-as and share entries
                // depend on their flags instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87211_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RESPONSE_CODE_IS_ALLOWED_TO_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                        setAsWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                        break;
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.movePrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveNext(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so the next tap switches back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                    setShuffleMode(Playlist.Order.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Order.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist.
                Playlist.Repeat repeatMode = this.playlist != null ? this.playlist.repeat : Playlist.Repeat.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int theMenuItemId = item.getItemId();
        if (theMenuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Stores the item and shows the spinner; onPrepareDialog for that dialog starts the fetch
        // from pendingTrackItem. True is returned even when the playlist or item is missing.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(theMenuItemId);
                if (trackItem != null) {
                    trackItem.trackType.isLive();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        // A plain break leaves only the inner switch and runs the calls after it, while break
        // menuGroups jumps past them. Either way the method returns true.
        menuGroups:
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // WRITE_SETTINGS is checked first, and only with it does the
                    // storage-permission step follow. Both grants are therefore needed before
                    // SetRingtoneService starts.
                    if (canWriteSettings()) {
                        setAsWithPermission(1, theMenuItemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, theMenuItemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, theMenuItemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, theMenuItemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, theMenuItemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, theMenuItemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(theMenuItemId);
                        if (trackItem != null) {
                            String listeningText = buildListeningText(trackItem);
                            String textToPost = listeningText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, this.stationNameId))
                                    : listeningText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToPost);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // When the playlist or item is missing a toast has been shown, and true is
                    // still returned from the end of the method.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Download-then-play. The code builds a PLAY PendingIntent for AudioService
                    // with the index, player type 3, playlist id, manager action prefix, title and
                    // a PendingIntent that reloads the saved playlist, and hands it to the cache
                    // download to fire. Each PendingIntent gets its own request code from
                    // RequestCodes.next(), so they are not merged with earlier ones.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(theMenuItemId);
                            if (track != null && track.isCacheable() && !track.trackType.isLive()) {
                                int pendingIntentRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev137436.app215996.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX", theMenuItemId);
                                playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_MANAGER_PREFIX", Radio87211_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev137436.app215996.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio87211_PlaylistManager.createLoadIntent(this, "Radio87211_playlist.json");
                                playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes as a DOWNLOAD intent with AUTOPLAY true and the
                                    // PendingIntent attached.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(track.uri, false, true, playPendingIntent);
                                        break;
                                    }
                                    Intent playCacheIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    playCacheIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", track.uri);
                                    playCacheIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", true);
                                    playCacheIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(playCacheIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    // Download only, without autoplay. Non-cacheable tracks and live streams fall
                    // through with no action.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(theMenuItemId);
                            if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(trackItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    // Cancelling needs a bound cache service; without one nothing happens.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem trackItem = this.playlist.getItem(theMenuItemId);
                            if (trackItem != null) {
                                this.audioCacheService.cancel(trackItem.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    case 14:
                    case 15:
                        playTrack(theMenuItemId);
                        break;
                    // Pause, like stop in the next group, acts only when the service is on this
                    // playlist and the chosen track is its current one.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(theMenuItemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(theMenuItemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    // Stops the service if it is on this track and resets the cached progress to
                    // 0; a track that is not playing just gets the reset. The list is redrawn only
                    // when something changed and an adapter exists.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean notify = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(theMenuItemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setPlayWhenReady(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(theMenuItemId), 0);
                                }
                                notify = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(theMenuItemId), 0);
                                notify = true;
                            }
                            if (notify) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(theMenuItemId);
                            if (trackItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.delete(trackItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean displayCurrent;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio87211_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still resolves for
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationNameId == -1) {
            this.stationNameId = StationNames.getNameId(this);
        }
        if (savedInstanceState != null) {
            // Either the track-info dialog or a pending fetch is being restored; displayCurrent
            // records both cases and selects the unlimited load age below.
            displayCurrent = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = displayCurrent;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                displayCurrent = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            displayCurrent = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Radio87211_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists go through the manager: the refresh item is kept and the saved JSON
            // is requested. Otherwise the playlist is built synchronously from the four resource
            // arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87211_track_types, R.array.Radio87211_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !displayCurrent ? ONE_DAY_IN_MILLISECS : NO_AGE_LIMIT);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio87211/radio_playlist_215996_137436_87211";
                expander = expander.setResources(this, R.array.Radio87211_track_files, R.array.Radio87211_track_titles, R.array.Radio87211_track_descriptions, R.array.Radio87211_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeat = Playlist.Repeat.OFF;
                expander.playlistId = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With the manager busy, a fresh start computes whether the list is expandable (a
            // restored state already holds it). Progress is shown only for an expansion.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio87211_track_types, R.array.Radio87211_track_files);
            }
            if (Radio87211_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // The hardware volume keys control the music stream, and so the playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 selects the theme-derived tint until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running task with interruption
                        // allowed and forgets the pending item, so a recreated activity does not
                        // restart the fetch.
                        if (Radio87211.this.currentTask != null) {
                            Radio87211.this.currentTask.cancel(true);
                            Radio87211.this.currentTask = null;
                            Radio87211.this.pendingTrackItem = null;
                            Radio87211.this.removeDialog(Radio87211.DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuShown) {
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
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata task and drops the service reference before the superclass
        // tears down.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                ok = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    ok = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    ok = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    ok = true;
                    break;
                }
                break;
            case R.id.share:
                // With an active service, the now-playing title (unless it is the no_track text)
                // is shared, followed by a public URI if there is one. Without one, the playlist's
                // current item is used. When both give nothing, the station name is shared.
                String listeningText = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        listeningText = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackInfo = this.audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.hasPublicUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + trackInfo.uri;
                    }
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, this.stationNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                ok = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                ok = true;
                break;
        }
        if (!ok) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.pausedForRetain = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleTextView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so the scroll runs
                        // after the view has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio87211.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Runs each time the spinner is shown. With nothing pending, the spinner is replaced
            // by the last track-info dialog built from the restored fields.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        ShoutcastTask.MetadataCallback shoutcastListener = new ShoutcastTask.MetadataCallback() {
                            @Override
                            public void returnShoutcastInfo(ShoutcastInfo info) {
                                // A stream whose statistics could not be read is not asked again.
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
                        // Stored so that cancelling the spinner or destroying the activity can
                        // cancel it.
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = item;
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                    @Override
                    public void returnTrackInfo(String title, String artist, String album, String year, String description) {
                        // The file's tags add artist, album and year to the item's own text.
                        currentTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        // Nothing at all came back: the file could not be read.
                        if (title == null && artist == null && album == null && year == null && description == null) {
                            Toast.makeText(Radio87211.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            return;
                        }
                        trackInfoTitle = item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                };
                // Assets are opened through the AssetManager under the playlist folder; for
                // example folder "music" and uri "a.mp3" give "music/a.mp3", and a null or empty
                // folder uses the uri as is. If openFd throws, showTrackInfo is posted with null
                // info, which shows only the title and description.
                if (item.isAsset()) {
                    AudioTask task = new AudioTask(callback);
                    currentTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by SourceTask, using the same callback.
                SourceTask task = new SourceTask(callback);
                currentTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        showDialog(DIALOG_ID_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, as
                // in setAsWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio87211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getStreamType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev137436.app215996.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215996.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215996.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215996.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215996.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app215996.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app215996.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio87211_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app215996.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the screen's playlist
     * with the manager's static current playlist, gets repeat OFF and the stored shuffle order,
     * and is synced into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            // Worked out against the old playlist, before it is replaced: the service adopts the
            // new list directly only if it had none or was on this screen's list.
            if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio87211.this.audioService != null
                        && (Radio87211.this.audioService.getPlaylist() == null || Radio87211.this.audioService.getPlaylist().matches(Radio87211.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                Playlist.Order shuffleMode = Radio87211.this.getShuffleMode();
                Playlist loaded = Radio87211_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio87211.this.playlist = loaded;
                    Radio87211.this.playlist.repeat = repeatMode;
                    Radio87211.this.playlist.order = shuffleMode;
                    Radio87211.this.syncServicePlaylist(Radio87211.this.playlist);
                    Radio87211.this.refreshPlaylistView();
                    Radio87211.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio87211.this.audioService.setPlaylist(Radio87211.this.playlist);
                        Radio87211.this.audioService.playerType = 3;
                    }
                    Radio87211.this.refreshPlaybackUi();
                    if (Radio87211.this.audioService != null && Radio87211.this.isPlayingPlaylist()
                            && Radio87211.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio87211.this.startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so one is built by expansion.
            if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio87211.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio87211.this.audioService != null
                        && (Radio87211.this.audioService.getPlaylist() == null || Radio87211.this.audioService.getPlaylist().matches(Radio87211.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
                Playlist.Order shuffleMode = Radio87211.this.getShuffleMode();
                Playlist expanded = Radio87211_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio87211.this.playlist = expanded;
                    Radio87211.this.playlist.repeat = repeatMode;
                    Radio87211.this.playlist.order = shuffleMode;
                    Radio87211.this.syncServicePlaylist(Radio87211.this.playlist);
                    Radio87211.this.refreshPlaylistView();
                    if (serviceUsesPlaylist) {
                        Radio87211.this.audioService.setPlaylist(Radio87211.this.playlist);
                        Radio87211.this.audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager published no expanded playlist.
                Radio87211.this.stopProgress();
                return;
            }
            // Only ERROR_EXPANDING has an effect, ending the refresh progress; saving and loading
            // errors are ignored. PlaylistStatus.valueOf throws if the status string is not one of
            // its names.
            if (!"com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app215996.Radio87211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio87211.this.stopProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache updates need no handling in this screen.
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio87211.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app215996.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets the time. Stopped
                // clears progress and clears the title unless it already shows no_track. Playing
                // refreshes from the service. Paused shows play and blinks the time. valueOf
                // throws for a null or unknown state name, and the list is redrawn after every
                // handled state.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio87211.this.audioService != null) {
                            Radio87211.this.setTrackTitle(Radio87211.this.audioService.getNowPlayingTitle());
                        }
                        Radio87211.this.updatePlayPauseButtons(true);
                        Radio87211.this.stopBlinking();
                        if (Radio87211.this.seekBar != null) {
                            Radio87211.this.seekBar.setProgress(0);
                        }
                        Radio87211.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio87211.this.resetProgress();
                        Radio87211.this.updatePlayPauseButtons(false);
                        Radio87211.this.stopBlinking();
                        if (Radio87211.this.statusText != null && !Radio87211.this.statusText.equals(getString(R.string.no_track))) {
                            Radio87211.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio87211.this.refreshPlaybackUi();
                        Radio87211.this.updatePlayPauseButtons(true);
                        Radio87211.this.stopBlinking();
                        break;
                    case Paused:
                        Radio87211.this.updatePlayPauseButtons(false);
                        Radio87211.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio87211.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app215996.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio87211.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app215996.extra.SEEK_POSITION", 0);
                    Radio87211.this.seekBar.setProgress(position);
                    Radio87211.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app215996.extra.SEEK_POSITION", 0);
                Radio87211.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev137436.app215996.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track string. A non-empty one is blanked
                // while the service is stopped and the title does not already read no_track.
                if (text != null && text.length() != 0) {
                    if (Radio87211.this.audioService != null && Radio87211.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio87211.this.statusText != null && !Radio87211.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                Radio87211.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action. ERROR shows its message in the title line when one is
            // present.
            if (!"com.mivorio.dev137436.app215996.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app215996.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio87211.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with disk, network and player state in the
     * background. It returns whether anything changed, so onPostExecute can redraw the list; owner
     * must be set before execute. With a service present, it also marks the current track PLAYING,
     * STREAMING or PAUSED, marks other tracks' PLAYING or STREAMING records STOPPED, and starts
     * downloads for QUEUED items while online.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87211 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.owner.playlist;
            boolean cacheChanged = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                boolean isOnWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                if (this.owner.audioService != null) {
                    boolean isPlayingList = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentTrackInfo = isPlayingList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.owner.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String audioUrl = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrackInfo);
                            if (this.owner.audioCacheService.isCached(audioUrl)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(audioUrl);
                                if (cacheItem.cached) {
                                    // A complete record keeps that mark only when isOnWifi is true
                                    // and its file exists; otherwise it is marked incomplete.
                                    if (!(isOnWifi && this.owner.cachedFileExists(cacheItem.path))) {
                                        this.owner.audioCacheService.setComplete(audioUrl, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isOnWifi && this.owner.cachedFileExists(cacheItem.path)) {
                                        this.owner.audioCacheService.setComplete(audioUrl, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are sent to the downloader only while online, and
                                // never for live streams.
                                if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLive()) {
                                        this.owner.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingList || !isCurrentTrack)) {
                                    this.owner.audioCacheService.setStatus(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current track's status follows the player. When the player is
                            // neither playing nor paused, the record is left unchanged.
                            if (isPlayingList && isCurrentTrack) {
                                CacheItem.CacheStatus newStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.owner.audioCacheService.setStatus(audioUrl, newStatus);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file and network checks run.
                    int n = this.owner.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = this.owner.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (isOnWifi && this.owner.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isOnWifi && this.owner.cachedFileExists(cacheItem.path)) {
                                        this.owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // A cancelled task or an unchanged cache causes no redraw.
            if (!isCancelled() && cacheChanged && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
