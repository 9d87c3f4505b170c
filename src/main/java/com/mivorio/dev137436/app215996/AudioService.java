package com.mivorio.dev137436.app215996;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player.
 */
public class AudioService extends Service {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
