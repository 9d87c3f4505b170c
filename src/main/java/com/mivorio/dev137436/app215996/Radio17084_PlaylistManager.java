/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Callers send LOAD, SAVE, EXPAND or CANCEL
 * intents. onStartCommand acts on CANCEL at once on the main thread, while onHandleIntent handles
 * the other actions in queue order. The working playlist sits in a static field shared across the
 * process, so SAVE and EXPAND act on whatever the last successful load or expansion stored there.
 * Each status change goes both to a volatile field and to shared preferences, and the static query
 * helpers read the preferences copy from any context.
 */
package com.mivorio.dev137436.app215996;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 Do loading, saving, and expanding in separate thread. Note: this does not do
 any networking.
*/
public class Radio17084_PlaylistManager extends IntentService {

    /**
     * The string passed to the superclass names the worker thread that IntentService creates to
     * run onHandleIntent.
     */
    public Radio17084_PlaylistManager() {
        super("Radio17084_PlaylistManager");
    }

    // Intent actions
    private static final String ACTION_LOAD =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand rather than on the worker queue, so it can reach a load or
     * expansion that is already running.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading finishes without a playlist; its status extra tells why, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError with the status current at that moment, plus a filename or playlist
     * id when one is known.
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns the age check off; onHandleIntent uses one day when the extra
     * is absent, and createLoadIntent sets it to zero.
     */
    private static final String EXTRA_MAX_AGE = // in milliseconds
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when a non-empty filename is supplied with the EXPAND intent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev137436.app215996.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME =
            "com.mivorio.dev137436.app215996.Radio17084.PlaylistManager";

    /**
     * The single preferences key under which setStatus stores the status name and getStatus reads
     * it back.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Mirrors the last value given to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing shown
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every load and every save, and kept in a field so that CANCEL and onDestroy can
     * mark the current one cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any single service instance and is shared with every caller in the
     * process through the accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; SendBroadcast relies on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written, even one left by
     * an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        if (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        if (result == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = getStatus(context);
        if (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                String stringStatus = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(stringStatus);
            }
        }

        return result;
    }

    /**
     * commit writes synchronously, so a getStatus call on another thread sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Opens the file to read its timestamp, rejects it if too old, and only then reads the
     * playlist. If the loader reports cancellation or an error without throwing, the method
     * returns null and the status stays LOADING.
     */
    private Playlist loadSerializedPlaylist(String filename, long maxAgeMillis) {
        long now;
        Playlist playlist = null;
        long ageMillis;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before open, so the time spent opening is not counted in the age.
                now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    ageMillis = now - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms ago give
                    // ageMillis 90000000, which exceeds the limit, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException ex) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of IOException and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. An IOException
     * while writing falls through to the same error path. Only success returns early, after the
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the writer; onDestroy leaves it running because the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                SendBroadcast(playlistIntent);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

        return;
    }

    private void SendBroadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers intents only to receivers registered inside this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels unfinished loading (unless saving) and unfinished expanding. */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can interrupt work the worker
     * thread is doing now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even if more intents are
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent ignores
        // CANCEL when it reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE, 86400000L); // one day

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadSerializedPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, because a cancel may arrive while the file is
                    // being opened or read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set only on success, so a failed load leaves the
                        // previous playlist for SAVE and EXPAND.
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        SendBroadcast(playlistIntent);
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadSerializedPlaylist last set, or LOADING if the
                        // loader reported an error without throwing.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        SendBroadcast(playlistIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist. savePlaylist sets SAVING again and reports either
                // SAVED or an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Stays empty until a playlist is found, so later error broadcasts carry an empty
                // id rather than none.
                String playlistId = "";
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are read with a default of 0, which names no resource,
                    // so callers must supply every one.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list" with the flag true gives save true; an empty
                    // filename gives false whatever the flag says.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked before the resource arrays are read, so a CANCEL that came earlier
                    // skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id, name and other metadata from the current
                            // playlist, and the four arrays are passed in matching order.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.languageCode = playlist.languageCode;
                                expander.countryCode = playlist.countryCode;
                                expander.packageName = playlist.packageName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a CANCEL that arrived while expand or build was running, and reports
                    // it in place of the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which replaces currentPlaylist just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        playlist = expandedPlaylist;
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one only after
                            // AudioService has been told about it.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            SendBroadcast(playlistIntent);
                        }
                        if (save) {
                            // Runs on the same worker thread, so the status moves from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand.
            }
        }
    }

    /**
     * Reads the status field, so callers set the status before calling. Filename and id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        SendBroadcast(playlistIntent);
    }

    /**
     * The max age of 0 turns the age check off, so a saved playlist of any age is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio17084_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

}
