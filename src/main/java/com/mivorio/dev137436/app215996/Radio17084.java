/*
 * Shows a radio playlist with play, pause and stop controls and drives an AudioService by binding
 * to it and sending it action intents. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by the Radio17084_PlaylistManager service. That service and the
 * AudioService report back through local broadcasts, which update the list, controls, title and
 * elapsed time. The playlist field is handed to the AudioService, and is replaced by the service's
 * or the manager's instance when they match. Long-pressing a track offers track info, fetched by
 * background tasks, or setting it as a ringtone, notification or alarm after permission checks.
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

/**
 * The activity is itself the click listener for its transport buttons and the adapter's item-click
 * and context-menu listener, so all user input arrives in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. All of these read and write the same playlist
 * and audioService fields.
 */
public class Radio17084
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnItemContextMenuListener {

    // -----------------------------------
    // ## ESSENTIAL PROPERTIES
    // -----------------------------------

    int stationNameId = -1;
    private static boolean adsEnabled = true;

    /**
     * Static, so every instance of the activity shares one Helper. It is read only by
     * isParentReachable.
     */
    static private Helper sharedHelper = new Helper();

    // -----------------------------------
    // ## APP-SPECIFIC PROPERTIES
    // -----------------------------------

    // Permission request codes
    // Also used to identify which context menu action requested permission
    private static final int SET_RINGTONE = 1;
    /**
     * The values 1 to 3 serve three purposes at once: the context-menu group id of the matching
     * action, the runtime-permission request code, and the value kept in permissionRequestCode.
     * They must therefore stay distinct from each other, from the other group ids used in
     * onContextItemSelected (4, 6 and 11 to 19) and from WRITE_SETTINGS.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It comes back only through
     * onActivityResult, never through onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS = 50;
    /**
     * These two fields carry the pending action (1 to 3) and its track position across a
     * permission dialog or a trip to the settings screen. Both are -1 when nothing is pending.
     * Every path that finishes or abandons the request resets them together, so onActivityResult
     * can use "both not -1" as proof that a request is still open.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * A single Toast, created lazily by showToast and then reused, so that quick shuffle or repeat
     * changes replace each other's message instead of queueing up.
     */
    private Toast toast = null;
    private int toolbarTextColor = ThemeColors.TEXT_ON_DARK;
    private int accentColor = ThemeColors.TEXT_ON_DARK;

    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, takes the AudioCacheService out of the ServiceBinder and marks it bound. It
     * then merges the shared cache file into this activity's own and selects that one. On
     * disconnection it clears the bound flag and cacheHelper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // Just in case these haven't been set, do so now
            audioCacheService.mergeAndDelete("audio_cache.dat");
            // The shared file is merged into this activity's own file, which carries its prefix,
            // so each radio screen keeps its own cache state.
            audioCacheService.selectFile("Radio17084_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            audioCacheBound = false;
            cacheHelper = null;
        }
    };

    private CacheHelper cacheHelper;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBinding is raised before bindService so that a second onStart cannot issue another
     * bind while the first is still connecting. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again, so an action whose flag is false does nothing even
     * if its menu id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu keeps the share item and pins it to the toolbar. When false,
     * it removes the item.
     */
    private boolean shareMenuVisible = false;
    /**
     * Holds the visibility that the next blink tick will apply; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread. Callbacks from background tasks post through
     * it so that dialogs are shown on that thread.
     */
    private final Handler handler = new Handler();

    // Blinks the elapsed time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick first applies the stored visibility and then flips it, so the elapsed-time
            // text alternates between shown and hidden. stopBlink forces it back to VISIBLE, so it
            // is never left hidden after pausing ends.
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
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    private AudioService audioService;
    /**
     * On connection this handler does three things in order. It refreshes the controls and resumes
     * blinking if the service is paused on this playlist. It reconciles the playlist with the
     * service. Only then does it run any pending auto-play, so that playTrack hands the service
     * the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // audioService must be assigned before refreshPlayerUi and isPlayingThisPlaylist run,
            // because both return early while it is null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                // It's possible the highlighted track may not be set correctly
                // Set the Playlist on the Service
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds no tracks, it is given this activity's list, even if that
                // list is empty, with play-when-ready turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a list of tracks
                    // Use this activity's list (which might simply be empty)
                    audioService.setPlaylist(playlist);
                    // We need to tell the Service that we're controlling it
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                } else {
                    // When the service already holds a matching list, the activity adopts the
                    // service's own instance and points the adapter at it. Both then share one
                    // object, so the highlighted current index follows the service.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack from the launch intent takes precedence over
                // autoPlayPending, which plays track 0. Both are cleared afterwards so auto-play
                // happens only once. For example, a launch with AutoPlayTrack=2 calls playTrack(2)
                // and then sets autoPlayTrack to -1. This whole block is skipped while playlist is
                // still null.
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
        public void onServiceDisconnected(ComponentName comp) {
            // Only the bound flag is cleared here; serviceBinding is left as it is.
            serviceBound = false;
        }
    };

    // Show elapsed time of current track
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the service position on each run. A position of -1 means there is none, so the
            // time shows 0:00. The runnable reposts itself one second later only while the service
            // reports that it is playing, so the updates end by themselves once playback pauses or
            // stops. When the seek bar is absent, the time view is used to schedule the next run.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String statusText;
    /**
     * Builds the share text from the item's metadata. With a title, the details in brackets follow
     * an artist, then album, then year order, separated by commas, and the uri is appended after a
     * space. For example, title "Song", artist "A", no album, year "1999" and uri "u" give "Song
     * (A, 1999) u". Without a title, only the uri is used. With a null item, an empty string is
     * formatted. The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Get track details
        String title = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Title exists - use it
                title = t;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasDetails = hasArtist || hasAlbum || hasYear;
                if (hasDetails) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // With no artist, the album leads. For example, album "B" and year "2001"
                        // give "Song (B, 2001)".
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only in the branch that has a title. In the branch without a
                // title it stands alone, with no leading space.
                if (item.hasPublicUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // No title - use Uri if available
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The layout manager is kept so that savePlaylistState and refreshPlaylistAdapter can read and
     * restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records a request to show refresh progress that arrived before the refresh
     * menu item existed; onCreateOptionsMenu applies it later. needRefresh keeps the refresh item
     * in the menu, and is true when the playlist comes through the manager. playlistExpandable is
     * the result of Playlist.isExpandable; it selects the manager path in onCreate, onRestart
     * and onStop. All three are kept across recreation through the saved state.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is a track index from the launch intent, or -1 for none. autoPlayPending asks
     * for track 0 instead. They are consumed by whichever comes first: the service connecting or
     * the adapter being refreshed.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * The list currently shown. It can be replaced by the service's matching instance or by the
     * list the manager has just loaded or expanded, so other code must not keep its own reference
     * to it.
     */
    private Playlist playlist;

    // View holder
    private TextView trackTitleView;
    /**
     * These views are looked up lazily and cached. onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so that the next access looks them up again;
     * refreshPlayerUi re-reads the title only while trackTitleView is null.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Dialogs
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs built by onCreateDialog and filled each time by onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Inflated once per creation of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Track info details
    int trackInfoScrollY;
    /**
     * Set either by showTrackInfoText or by the metadata callback in onPrepareDialog.
     * onPrepareDialog shows them, and they are kept in the saved state. A null or empty value
     * hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Get details for this item
    AudioItem pendingItem;

    /**
     * Second step of setting a sound, reached once write-settings access is available. The type
     * and track are stored first so that the permission callbacks can finish the job later. With
     * storage permission already granted, the sound is set at once and the pending fields are
     * cleared. Otherwise either a rationale dialog is shown or the permission is requested
     * directly, using the type as the request code so that onRequestPermissionsResult can switch
     * on it.
     */
    private void requestSetRingtone(int type, int track) {
        permissionRequestCode = type;
        permissionRequestTrack = track;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            // Maps the action to a RingtoneManager type: 1 becomes TYPE_RINGTONE, 2 becomes
            // TYPE_NOTIFICATION and 3 becomes TYPE_ALARM. Any other value sets nothing but still
            // clears the pending fields.
            switch (type) {
                case SET_RINGTONE:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // We're handling this now
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        } else {
            // True when the user has already refused once. The request is then made only after the
            // user agrees in the confirmation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field at click time rather than the captured type. The
                                // two are equal unless another request has overwritten the field
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Radio17084.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;
                            }
                            // The negative button, and any other button value, abandons the
                            // request so that no later callback acts on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default: {
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                // The same listener is given to both button calls of the builder. The listener
                // therefore tells the buttons apart by the which argument.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                // No explanation needed - request the permission
                // Result will be returned to onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. It stores the
     * type and track, asks for confirmation, and on agreement opens the system write-settings page
     * for this package. The answer comes back to onActivityResult, which re-enters
     * requestSetRingtone. For example, choosing the alarm action on track 5 stores 3 and 5; after
     * the user allows it, requestSetRingtone(3, 5) runs the storage check and then calls
     * setAsSound(5, TYPE_ALARM).
     */
    private void requestWriteSettings(int type, int track) {
        permissionRequestCode = type;
        permissionRequestTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Result will be returned to onActivityResult()
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app's own id, or the settings page opens
                        // for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app215996"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        // fall through
                    default: {
                        // Cancelled
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelled
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Asks the manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. onCreate passes 86,400,000 (24 × 60 × 60 × 1000, one day), or 0 while track
     * info is being restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.LOAD",
                null,
                Radio17084.this,
                Radio17084_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME", "Radio17084_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app215996.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a track-info fetch. The pending task and item are cleared first, so that the
     * progress dialog's cancel listener finds no task to cancel. The dialog work is posted through
     * handler, so it runs on the main thread whichever thread delivers the callback. The progress
     * dialog is then removed, the text built, the scroll reset to the top and the info dialog
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfoText(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item alone when info is null or is the empty() instance
     * (compared by reference). Otherwise the stream's title is appended to the title after two line
     * separators, and a status block is built from the stream's online flag, listener counts and
     * bitrate. Artist, album and year are always empty here, so those sections stay hidden.
     */
    private void showTrackInfoText(final AudioItem item, final ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            // Build details - using item details
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        } else {
            String ls = System.getProperty("line.separator");

            // Build details - using item and stream details
            trackInfoTitle = item.title;
            if (info.getTitle().length() > 0) {
                trackInfoTitle += ls + ls + info.getTitle();
            }
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            // The status block has one line each for online or offline, current and unique
            // listeners, peak listeners and maximum listeners, with the bitrate last and no
            // trailing separator. A non-zero online value counts as online.
            trackInfoShoutcast +=
                    getString((info.online != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            ls;

            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + ls;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + ls;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + ls;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoDescription = item.description;
        }
    }

    /**
     * Always evaluates to "radio_event", because the literal is lower-cased before the suffix is
     * added.
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio17084_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds and shows a confirmation dialog with the given message. It passes one click listener
     * to two builder calls and one cancel listener, so each caller's listener switches on which,
     * and its cancel listener undoes the pending state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and its list matches this
     * activity's list; otherwise the play button is shown. For example, if the service is playing
     * a list from another screen, this screen keeps showing play. The buttons are looked up lazily
     * if they are not cached yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean display = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles only the return from the write-settings page. The permission is re-checked directly
     * instead of relying on resultCode. With access granted and a request still pending, the flow
     * continues to the storage-permission step. Without access, the request is dropped. super
     * always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS:
                boolean hasPermission = canWriteSettings();
                if (hasPermission) {
                    if (permissionRequestCode != -1 &&
                            permissionRequestTrack != -1) {
                        requestSetRingtone(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls and the indicator toggles. Play, pause and stop are sent to
     * the service as start intents and do nothing before the service has connected. Previous and
     * next go to the service only while it holds this list; otherwise they only move the local
     * cursor and redraw the list so the highlight moves, or show a toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over before the intent is sent, so that the track index
                // in the intent refers to this list. The index is the list's current one, or 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio17084.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        Radio17084.this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist is true only when audioService is non-null, so the service's
            // previous action can be read here.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio17084.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.moveNext(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio17084.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Switches between sequential and shuffle order and shows the matching toast.
            // setShuffleMode applies the order to both the local and the service playlist.
            if (getShuffleMode() == Playlist.Order.SEQUENTIAL) {
                setShuffleMode(Playlist.Order.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.Order.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (playlist != null ? playlist.repeat : Playlist.Repeat.OFF) {
                case OFF:
                    setRepeatMode(Playlist.Repeat.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.Repeat.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the track position and the group id is the action, exactly as
     * onCreateItemContextMenu adds them. An item id of -1 is passed to super. The track-info
     * action only records pendingItem and opens the progress dialog; onPrepareDialog then starts
     * the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }
        // Each sound action goes straight to the storage-permission step when the app can already
        // write settings, and otherwise asks for write-settings access first. Both paths end in
        // setAsSound. A disabled action is consumed without effect.
        switch (groupId) {
            case SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(SET_RINGTONE, itemId);
                    }
                }
                return true;
            case SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(SET_NOTIFICATION, itemId);
                    }
                }
                return true;
            case SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(SET_ALARM, itemId);
                    }
                }
                return true;
            // Shares the item's now-playing text as plain text. If that text comes out empty, the
            // station name from StationNames is used instead. A missing item or playlist shows an
            // error toast and nothing is shared.
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // Download, then play: only for cacheable items that are not live. A play intent for
            // AudioService is built, carrying the track index, player type, playlist id, manager
            // prefix, title when present, and a pending load intent for the playlist file. It is
            // wrapped in a PendingIntent and given to the cache service. Both PendingIntents take
            // fresh request codes from RequestCodes.next(), so they are not merged with earlier
            // ones that have the same intent.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app215996.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio17084_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app215996.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio17084_PlaylistManager.createLoadIntent(this,
                                "Radio17084_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent could be created, the download is not started and an
                        // error toast is shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Without one, the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY set, which starts the cache
                        // service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, with the same cacheable and not-live filter. A bound cache service
            // queues it directly; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev137436.app215996.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service. Without one, the selection is consumed and
            // nothing happens.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancel(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this list and the selected row is its
            // current track. Choosing them on any other row does nothing.
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Removing from the cache: if the row is the track now playing, playback is stopped
            // first. The entry is removed only through a bound cache service. The list is redrawn
            // only when something was removed, or when playback was stopped.
            case 18: {
                // Remove from cache
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setPlayWhenReady(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        removed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deleting the cached file uses a bound cache service when there is one, and otherwise
            // sends a DELETE intent.
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev137436.app215996.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev137436.app215996.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The steps run in this order: inflate the player controls, wire the buttons, set up the list,
     * restore the saved state, read any auto-play request, choose where the playlist comes from,
     * load the ad and apply the toolbar colours. The list must exist before the playlist step,
     * because refreshPlaylistAdapter needs recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio17084_activity_title);

        // The stub is replaced with the radio controls layout. NO_ID leaves the inflated root with
        // its own id instead of the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Initialise the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. The value is later passed back to StationNames.getName to build
        // the fallback share text.
        if (stationNameId == -1) {
            stationNameId = StationNames.getNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch still in progress counts as showing track info, so the playlist
            // reload below passes 0 instead of a day.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back at once, so the title does not flash empty until
            // the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent for AutoPlayTrack to start playing immediately
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, isExpandable decides the path. An expandable list is
        // loaded through the manager, which answers by broadcast. Otherwise the list is built at
        // once from the resource arrays and bound to the adapter. When the manager is already
        // busy, only the flags are set; the manager's broadcast will supply the list.
        if (!Radio17084_PlaylistManager.isLoadingOrExpanding(this)) {
            // Need to load or expand - check if it's expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio17084_track_types,
                    R.array.Radio17084_track_files);
            if (playlistExpandable) {
                // Load the playlist (via the PlaylistManager)
                needRefresh = true;
                // Re-load it if it's more than a day old
                long maxAge = 24 * 60 * 60 * 1000; // ms.
                // Passes 0 instead of one day while track info is on screen, so the dialog is not
                // disturbed by a fresh load.
                if (wasShowingTrackInfo || showingTrackInfo) {
                    // If showing track info (was rotated or backgrounded) don't re-load
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Load the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must stay equal to the storage key used in startPlaylistExpand, so that both
                // paths store the same list.
                expander.storageKey = "Radio17084/radio_playlist_215996_137436_17084";
                Playlist.PlaylistExpander resourceExpander = expander.setResources(this,
                        R.array.Radio17084_track_files,
                        R.array.Radio17084_track_titles,
                        R.array.Radio17084_track_descriptions,
                        R.array.Radio17084_track_types);
                // The mode, order, repeat and id are set on the expander returned by setResources,
                // and that expander is the one built.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.order = getShuffleMode();
                resourceExpander.repeat = Playlist.Repeat.OFF;
                resourceExpander.playlistId = getClass().getName();
                this.playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // It's loading or expanding at the moment
            // Check if loaded from resources
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio17084_track_types,
                        R.array.Radio17084_track_files);
                // On a fresh start the refresh item follows the resource check. After recreation,
                // needRefresh is kept from the saved state instead.
                needRefresh = playlistExpandable;
            }
            // Indicate loading in progress
            if (Radio17084_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banner
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, adContainer);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the text colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The track-info dialog is built around a freshly inflated view that is kept in trackInfoView;
     * closing or cancelling it clears showingTrackInfo. The progress dialog is indeterminate.
     * Cancelling it interrupts the running fetch and removes the dialog, so the next request
     * creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        showingTrackInfo = false;
                    }
                };
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. With no task, the dialog is simply
                        // dismissed and its pending item is kept.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The current metadata fetch (a Shoutcast, asset or source task), or null. It is cleared when
     * the fetch completes, on cancel and in onDestroy.
     */
    MetadataTask pendingTask;

    /**
     * Removes the share and refresh items when they are not wanted. When refresh stays, the item
     * is kept so that later progress requests can reach it, and a request that arrived before the
     * menu existed is applied now. The superclass overload is given the inflater and menu to add
     * its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner into the same content container that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad banner
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadInto(this, adContainer);
    }

    /**
     * The fetch is cancelled with interruption, and the pending item and service reference are
     * dropped before super runs, so no later callback acts on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The audio items set handled. Anything left unhandled, including the shuffle items, is passed
     * to super; the method returns false only when super also declines it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The current list position is saved first, then the manager rebuilds the list from
            // the resources and saves it. The result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaylistState();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text comes from the active service's now-playing title, unless that is the
            // no_track placeholder, followed by the current item's uri. For example, title "T" and
            // uri "u" give the listening_to text for "T" followed by " u". With no active service,
            // the local current item is used. If the text is still empty, the station name is
            // used.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String t = audioService.getNowPlayingTitle();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, t);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUrl()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackTitle = buildNowPlayingText(currentItem);
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            StationNames.getName(this, stationNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                // Stop playback
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // The repeat items need a local playlist. Without one they stay unhandled and go to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Order.SEQUENTIAL,
                        null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Order.SHUFFLE,
                        null);
                break;
        }
        if (!handled) {
            // Handle non-audio menu item clicks - nav/prefs/exit
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position, player state and current index to the activity's preferences on
     * every pause, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Refills the track-info view each time the dialog is shown. Each of the five sections
     * (artist, album, year, stream status and description) is hidden together with its heading and
     * divider when its string is null or empty. An empty title shows track_has_no_title instead.
     * For the progress dialog, this is where the fetch for pendingItem actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Show/hide artist name
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                // Show/hide album details
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                // Show/hide year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                // Show/hide shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                }

                // Show/hide description notes
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the description text has
                            // been laid out. Scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams fetch stream metadata unless their uri was the last one that failed; in
            // that case the item-only info is shown at once. Other tracks read tags from a
            // packaged asset or from the source uri. Every path either starts a task held in
            // pendingTask or ends in the info dialog. With no pending item, only the progress
            // dialog is removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    if (hasNewHtml(item.uri)) {
                        // Live stream - get shoutcast metadata
                        pendingItem = item;
                        ShoutcastTask task =
                                new ShoutcastTask(new ShoutcastTask.MetadataCallback() {
                                    @Override
                                    public void returnShoutcastInfo(ShoutcastInfo info) {
                                        // Remembers the stream that gave no data, so that the next
                                        // info request for it skips the network fetch.
                                        if (info == null || info == ShoutcastInfo.empty()) {
                                            // Don't ask this stream again
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, info);
                                    }
                                });
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                MetadataTask.Callback listener = new MetadataTask.Callback() {

                    @Override
                    public void returnTrackInfo(String title, String artist, String album,
                                                String year, String description) {
                        // Values read from the file win over the playlist's own. The title and
                        // description fall back to the item's when they come back empty; artist,
                        // album and year are taken as they are, even when null.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = (description != null && description.length() > 0)
                                ? description : item.description;
                        pendingTask = null;
                        pendingItem = null;

                        // Got what we need - end this task
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (item.isAsset()) {
                    // It's an ASSET
                    AudioTask task = new AudioTask(listener);
                    pendingTask = task;
                    try {
                        String path = item.uri;
                        // Assets live under the playlist's folder when it has one. For example,
                        // folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder,
                        // "a.mp3" is opened.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Show what the playlist knows about the track
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    showTrackInfoText(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                SourceTask task = new SourceTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    // Last stream address whose metadata could not be read
    volatile String lastBadHtml;

    /**
     * True for a non-null uri that differs from the last one whose metadata fetch failed. For
     * example, with lastBadHtml "u", the uri "u" gives false, "v" gives true and null gives false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound action stored by requestSetRingtone. On a grant, the sound is
     * set for the stored track. A denial, or an empty result when the request was interrupted,
     * does nothing. The pending fields are cleared in every case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Runs only for lists handled by the manager. A list left expanded is expanded again, and a
     * saved one is reloaded if it is more than a day old. Any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            // Playlist is loaded/expanded via non-UI PlaylistManager
            PlaylistStatus status = Radio17084_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    private boolean retainingInstance;

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is taken from the live view only while the dialog is showing; otherwise
     * no scroll is saved and onCreate restores 0. Every key here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The bind uses BIND_AUTO_CREATE, so the service is created if it is not running. Each
     * receiver is registered only when its field is null; onStop nulls them, so each start
     * registers exactly once. refreshPlayerUi does nothing here until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // Bind the Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app215996.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215996.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215996.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215996.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app215996.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app215996.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding it. The
     * service is unbound and the receivers are unregistered to mirror onStart. The cached title
     * and seek bar views are dropped so they are looked up again, and the refresh progress is
     * cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Check if playlist is being saved or expanded
            // If so then we'll leave it and it will be saved/expanded when done
            if (!Radio17084_PlaylistManager.isSavingOrExpanding(this)) {
                // Not saving or expanding
                // Save the playlist immediately
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI references that may be unsafe
        trackTitleView = null;
        seekBar = null;

        hideProgress();
    }

    /**
     * Besides showing the text, it records statusText. That value is saved across recreation and
     * compared with the no_track placeholder when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the local cursor, then takes the item from the adapter. Nothing is sent if the adapter
     * has no item at that position or the service is not connected. The list is handed over with
     * play-when-ready off, before the play intent with the index is sent. If the service is not
     * bound yet, the bind uses the same intent; otherwise the controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setPlayWhenReady(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Radio17084.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app215996.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes refreshPlayerUi re-read the new track's title
                // from the service.
                trackTitleView = null; // force a refresh
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 means the swatch gave no toolbar colour, so the player background is left
     * unchanged. The text and icon colours are always applied, and a -1 text colour falls back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            // Set toolbar color
            toolbarColor = color;

            // Set player background color
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set text/icon colors
        applyToolbarTheme(textColor);
    }

    private int toolbarColor;
    /**
     * The text colour comes from the argument, or from the toolbar theme's primary colour when the
     * argument is -1. The accent starts as the text colour and is replaced by one derived from the
     * theme when a theme is set. The text colour then tints the play, pause and stop icons, the
     * title and the elapsed time.
     */
    private void applyToolbarTheme(int color) {
        // Check if text color needs to be set from the toolbar theme
        if (color == -1) {
            int styleResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                int toolbarSwatchColor = ThemeColors.getPrimaryColor(this, styleResId);
                toolbarTextColor = ThemeColors.getTextColorOn(toolbarSwatchColor);
            }
        } else {
            // Color supplied from swatch
            toolbarTextColor = color;
        }
        accentColor = toolbarTextColor;

        // Apply theme if set
        int styleResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            int toolbarSwatchColor = ThemeColors.getPrimaryColor(this, styleResId);
            accentColor = ThemeColors.getSecondaryColor(toolbarSwatchColor, toolbarTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared short toast is given the new text
     * and shown again.
     */
    private void showToast(String msg) {
        // Reuse a single toast so messages replace each other
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio17084.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Checks are made in this order: external storage mounted, a playlist, a valid index, a track
     * that is not live, and telephony for ringtones only. Notification and alarm sounds are
     * allowed on devices without telephony. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows its own toast and stops.
     */
    private void setAsSound(final int trackIndex, final int type) {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Check if a live stream - ringtones/notifications etc. should not be set with live
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(Radio17084.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if is a wifi only device - ringtones need telephony
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            // Unable to set ringtone on wifi-only
                            Toast.makeText(Radio17084.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Get service to do the actual setting of the ringtone
                    Intent intent = new Intent(Radio17084.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Radio17084.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio17084.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio17084.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and an existing file at the cache
     * path that the service gives for it.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Before Android M the write-settings permission has no runtime check, so the method reports
     * true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Only PHONE_TYPE_NONE counts as a device without telephony; a missing TelephonyManager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        // Check if this device is telephony
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Is a wifi-only device
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(nameRes);
    }

    private CacheCheckTask cacheCheckTask;

    /**
     * Brings the cache service's flags for each playlist item into line with the files on disk and
     * with what the player is doing. The loop stops early once the task is cancelled. It returns
     * whether any flag changed, and onPostExecute then redraws the list. The owner's fields are
     * read from the background thread.
     */
    final class CacheCheckTask
            extends AsyncTask< Object, Void, Object > {

        CacheCheckTask(Radio17084 owner) {
            this.owner = owner;
        }

        Radio17084 owner;

        @Override
        protected Object doInBackground(Object... params) {
            // Check the cached state of the playlist's items
            boolean notifyChanged = false;

            // Check for Playlist
            if (owner.playlist != null && owner.audioCacheService != null) {
                String uri;
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();

                // With a service connected, each cached item is checked in turn. A cached flag is
                // dropped unless the device is on Wi-Fi and the file exists. A DOWNLOADED item is
                // flagged cached, or reset to NONE. A QUEUED item is queued again when online. A
                // PLAYING or STREAMING status on any other track becomes STOPPED. The current
                // track then gets PLAYING, STREAMING or PAUSED.
                if (owner.audioService != null) {
                    boolean playingThisPlaylist =
                            owner.playlist.matches(owner.audioService.getPlaylist());

                    // When the service holds another list, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentAudioItem = playingThisPlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentAudioItem);
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    // Check if still stored
                                    if (!(isWifi && owner.cacheFileExists(item.path))) {
                                        owner.audioCacheService.setComplete(uri, false);
                                        notifyChanged = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check if still stored
                                    if (isWifi && owner.cacheFileExists(item.path)) {
                                        // File is stored - flag as cached
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // File is not stored
                                        owner.audioCacheService.setStatus(
                                                uri, CacheItem.CacheStatus.NONE);
                                    }
                                    notifyChanged = true;
                                }

                                // The status is read from the CacheItem fetched above, so a change
                                // made earlier in this iteration is seen only if the service
                                // updates that same object.
                                CacheItem.CacheStatus status = item.status;
                                if (isOnline && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                           status == CacheItem.CacheStatus.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrent)) {
                                    // Not playing this track - should have stopped
                                    owner.audioCacheService.setStatus(
                                            uri, CacheItem.CacheStatus.STOPPED);
                                    notifyChanged = true;
                                }
                            }

                            // Check if Playing or Paused
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus status;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, the current
                                    // track keeps whatever status it had.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, status);
                                notifyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. A cached item whose file is
                    // still present, or an uncached item that is not DOWNLOADED, is skipped
                    // without counting as a change.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    // Check if still stored
                                    if (isWifi && owner.cacheFileExists(item.path)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && owner.cacheFileExists(item.path)) {
                                        // File is stored - flag as cached
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // File is not stored
                                        owner.audioCacheService.setStatus(
                                                uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                notifyChanged = true;
                            }
                        }
                    }
                }
            }
            return notifyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn when the task was cancelled or nothing changed.
            boolean notifyChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && notifyChanged) {
                // Update adapter if required
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The expander is configured like the one in onCreate, but it is built without setResources
     * and handed to the manager through the static setCurrentPlaylist. The manager is then told
     * which resource arrays to expand and to save the result to the playlist file. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and both hide the progress shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio17084_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio17084/radio_playlist_215996_137436_17084";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.order = getShuffleMode();
        expander.repeat = Playlist.Repeat.OFF;
        expander.playlistId = getClass().getName();

        Playlist playlist = expander.build();
        Radio17084_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio17084_track_files);
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio17084_track_titles);
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio17084_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio17084_track_types);
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME",
                "Radio17084_playlist.json");
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * With the refresh item present, its spinner is shown and no request is left pending. Without
     * it, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The pending request is cleared even when the menu item does not exist yet, so a later menu
     * creation will not show progress again.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The adapter is created on the first call, with the activity as context and as both
     * listeners; later calls only swap in the new list. The list then scrolls to the row saved by
     * savePlaylistState. Any auto-play request is consumed here: it plays only while the service
     * is loading, or paused on another list. For example, with the service paused elsewhere and
     * autoPlayTrack 3, playTrack(3) runs; with the service playing, nothing plays but the request
     * is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio17084));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Get service playlist
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Get service playlist
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Records the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * player state name and current index are stored only when there is a playlist. commit writes
     * synchronously, before the activity goes further into the background.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list is handed to the manager statically before the SAVE intent is sent, so the service
     * writes this activity's current list to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.SAVE",
                null,
                Radio17084.this,
                Radio17084_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME",
                "Radio17084_playlist.json");
        Radio17084_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * These named preferences hold PLAYLIST_MODE and REPEAT_MODE, separately from the
     * activity-private preferences that keep the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app215996.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.Order getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.Order order = savedMode != null ? Playlist.Order.valueOf(savedMode) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistMode();
            } else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the order to the local list and to the service's list, which may be the same object.
     * It then persists the order's name and shows the message when there is one; the menu items
     * pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.Order order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service, on the local list and in preferences, in that
     * order. Each step is skipped when its target is missing.
     */
    private void setRepeatMode(Playlist.Repeat repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeat = repeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the lists are compared, so this is also true while the service is paused or stopped on
     * this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Acts only when the service holds this list. When active, the title is re-read only if the
     * cached view was cleared, the elapsed time is shown, and the progress updater is scheduled
     * while playing. When inactive, the time resets to 0:00. The play and pause buttons are
     * updated in both cases.
     */
    private void refreshPlayerUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeCurrentText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The timer is stopped only when the time view exists, and the view is made visible again so
     * it does not stay hidden in mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar if it is not cached, then sets both the seek bar and the elapsed time
     * back to zero.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    /**
     * Negative positions come from rows that are not bound, so they are ignored. Any other
     * position starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            // Only allow position >= 0
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the action as its group id and the track position as its item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position. Track info is
     * offered only for an existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace the list with the manager's, force repeat off, keep the current
     * shuffle order, reconcile it with the service and rebind the adapter. LOADED also saves the
     * list and refreshes the controls and blinking. EXPANDED instead ends the refresh progress.
     * NOT_LOADED falls back to expanding from the resources. Of the error statuses, only an
     * expanding error hides the progress.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so the service's list is compared with the
                // list that was shown before this load.
                boolean syncPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist))) {
                    syncPlaylist = true;
                }
                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = getShuffleMode();
                // This local shadows the field, which is why the field is always written through
                // Radio17084.this.
                Playlist playlist = Radio17084_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio17084.this.playlist = playlist;
                    Radio17084.this.playlist.repeat = repeat;
                    Radio17084.this.playlist.order = order;
                    syncPlaylistToService(Radio17084.this.playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (syncPlaylist) {
                        // Audio for this playlist might already be loaded in the service
                        audioService.setPlaylist(Radio17084.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Not loaded - expand from resources
                startPlaylistExpand();
            } else if ("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist))) {
                    syncPlaylist = true;
                }
                Playlist.Repeat repeat = Playlist.Repeat.OFF;
                Playlist.Order order = getShuffleMode();
                Playlist playlist = Radio17084_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio17084.this.playlist = playlist;
                    Radio17084.this.playlist.repeat = repeat;
                    Radio17084.this.playlist.order = order;
                    syncPlaylistToService(Radio17084.this.playlist);
                    refreshPlaylistAdapter();
                    if (syncPlaylist) {
                        // Audio for this playlist might already be loaded in the service
                        audioService.setPlaylist(Radio17084.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideProgress();
            } else if ("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist was saved
            } else if ("com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev137436.app215996.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException if the manager sends a status
                    // name that PlaylistStatus lacks.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the service and keeps playback in the same place. Both callers
     * have already stored this list in the field, so sameAs compares the service's list with the
     * new list itself. A different service list that does not match makes the method return
     * without handing anything over. A matching one passes on its current track, found by the
     * service's index or else by item and then uri, together with the player state.
     */
    private void syncPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.init();

                // Check whether the service is still using this activity's playlist
                if (!audioServicePlaylist.sameAs(Radio17084.this.playlist)) {
                    if (!audioServicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Preserve the currently playing track
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item now playing. For
                    // example, if the service's index 4 no longer holds the playing item X, and X
                    // sits at position 6 in the new list, the new list's index becomes 6. An index
                    // that is still -1 is not applied.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        // No current index, or it is for a different item
                        // Find the currently playing track in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOfItem(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state, so the adapter can show the current row as
                // playing or paused.
                playlist.playerState = audioService.getPlayerState();
            }

            // Reached both when the service had no list and after reconciling, so the service
            // always ends up holding the new list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every broadcast while the service holds another screen's list. Only STATE_CHANGED
     * redraws the list rows. Position updates move the seek bar and the time, text changes update
     * the title, and errors show their message in the title's place.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not playing this playlist
                return;
            }

            if ("com.mivorio.dev137436.app215996.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString =
                        intent.getStringExtra("com.mivorio.dev137436.app215996.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app215996.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState playerState =
                        AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Stopping resets the progress and blinking. It blanks the title unless the
                    // no_track placeholder is already showing.
                    case Stopped: {
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // While a track prepares, the pause button is shown and the progress is reset,
                    // so the controls react before playback actually starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app215996.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, which shows as the start of the track.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app215996.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app215996.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app215996.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A real text arriving while the
                // service is stopped blanks the title instead, unless the placeholder is showing.
                // For example, after stop with "Song" on screen, a late text update leaves the
                // title empty.
                if (title != null && title.length() != 0) {
                    // Check if stopped but we have a title showing
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev137436.app215996.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev137436.app215996.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it is.
                String error = intent.getStringExtra("com.mivorio.dev137436.app215996.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app215996.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app215996.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
