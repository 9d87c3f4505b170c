package com.mivorio.dev137436.app215996;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player. Screens bind it through a ServiceBinder to hand it their playlist and read its state,
 * and start it with the actions its getters name. It plays the current item of its playlist with a
 * MediaPlayer, moves on at the end of a track by the playlist's order and repeat, and reports by
 * local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.mivorio.dev137436.app215996.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev137436.app215996.broadcast.";
	private static final String EXTRA = "com.mivorio.dev137436.app215996.extra.";

	/** The running service, for the playlist managers' static calls. */
	private static WeakReference<AudioService> instance = new WeakReference<>(null);

	/** The kind of screen in control, sent back with each state change. */
	public int playerType;

	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private MediaPlayer mediaPlayer;
	/** The item in mediaPlayer. */
	private AudioItem loadedItem;
	/** Whether a PLAY waiting for its playlist to be loaded may still start. */
	private boolean playWhenReady;
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		instance = new WeakReference<>(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (getPlayAction().equals(action)) {
				int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
				String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
				if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
					loadThenPlay(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
				} else {
					play(index);
				}
			} else if (getPauseAction().equals(action)) {
				pause();
			} else if (getStopAction().equals(action)) {
				stopPlayback();
			} else if (getPrevAction().equals(action)) {
				if (playlist != null && playlist.movePrevious()) {
					play(playlist.getCurrentIndex());
				}
			} else if (getNextAction().equals(action)) {
				if (playlist != null && playlist.moveNext(Playlist.Advance.MANUAL)) {
					play(playlist.getCurrentIndex());
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance.get() == this) {
			instance.clear();
		}
		super.onDestroy();
	}

	/** The manager has read a saved playlist: a PLAY that waits for it starts now. */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = instance.get();
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (service.playWhenReady && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.play(service.pendingIndex);
					}
				}
			});
		}
	}

	/** The manager has rebuilt a list from the resources: a PLAY that waits for it starts on it now. */
	static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the list to play from; what plays now goes on until the next PLAY. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** false drops a PLAY that waits for its playlist to be loaded: a screen has taken control. */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void setRepeatMode(Playlist.Repeat repeat) {
		if (playlist != null) {
			playlist.repeat = repeat;
		}
	}

	public Playlist.Order getPlaylistMode() {
		return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True while no track is under way, so that a screen may start one. */
	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** True while a track is preparing, playing or paused. */
	public boolean isActive() {
		return state != PlayerState.Stopped && loadedItem != null;
	}

	/** Whether the track comes over the network, not from the app's assets. */
	public boolean isStreaming() {
		return isActive() && !loadedItem.isAsset();
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	/** The position in the track in milliseconds, or -1 when none is playing or paused. */
	public int getPosition() {
		if (mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	public String getNowPlayingTitle() {
		if (!isActive()) {
			return getString(R.string.no_track);
		}
		return loadedItem.title != null && loadedItem.title.length() > 0 ? loadedItem.title : loadedItem.uri;
	}

	public void stopPlayback() {
		releasePlayer();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void loadThenPlay(String playlistId, int index, PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		playWhenReady = true;
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
				broadcastError(e.toString());
			}
		}
	}

	/**
	 * Plays the track at index, or the current one when index is not valid. The track already in
	 * the player is resumed when paused, and left alone when preparing or playing.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.moveNext(Playlist.Advance.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (mediaPlayer != null && state != PlayerState.Stopped && AudioItem.areSame(item, loadedItem)) {
			if (state == PlayerState.Paused) {
				mediaPlayer.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		prepare(item);
	}

	private void prepare(AudioItem item) {
		releasePlayer();
		loadedItem = item;
		Intent trackChanged = new Intent(BROADCAST + "TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		broadcast(trackChanged);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			setState(PlayerState.Preparing);
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlayerState.Stopped);
			broadcastError(getString(R.string.error_unable_to_play, item.title));
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			mediaPlayer.pause();
			setState(PlayerState.Paused);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At the end of a track, the next one of the playlist's order and repeat plays, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.expandMode == Playlist.ExpandMode.AUTOMATIC
				&& playlist.moveNext(Playlist.Advance.AUTOMATIC)) {
			prepare(playlist.getCurrentItem());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String title = loadedItem != null ? loadedItem.title : "";
		releasePlayer();
		setState(PlayerState.Stopped);
		broadcastError(getString(R.string.error_unable_to_play, title));
		return true;
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		loadedItem = null;
	}

	/** Records the state on the service and its playlist and tells the screens. */
	private void setState(PlayerState newState) {
		state = newState;
		int position = getPosition();
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent stateChanged = new Intent(BROADCAST + "STATE_CHANGED");
		stateChanged.putExtra(EXTRA + "STATE", newState.name());
		stateChanged.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(stateChanged);
		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", newState == PlayerState.Stopped ? "" : getNowPlayingTitle());
		broadcast(text);
		Intent positionChanged = new Intent(BROADCAST + "POSITION_CHANGED");
		positionChanged.putExtra(EXTRA + "SEEK_POSITION", Math.max(position, 0));
		broadcast(positionChanged);
	}

	private void broadcastError(String message) {
		Intent error = new Intent(BROADCAST + "ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(error);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
