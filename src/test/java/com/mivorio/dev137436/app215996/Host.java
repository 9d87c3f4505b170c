package com.mivorio.dev137436.app215996;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the screens under Robolectric, which starts no service by itself: the
 * services the screens bind are created once and handed over through their own onBind, and every
 * intent the app starts is delivered, IntentServices on this thread, the others to their instance.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

	/** Creates the service the way binding would, and lets the app bind to it. */
	<T extends Service> T bindable(Class<T> cls) {
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		running.put(cls.getName(), controller);
		ComponentName name = new ComponentName(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
		return controller.get();
	}

	/** Delivers every intent started so far, and those they start in turn, then idles. */
	void run() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = running.get(cls.getName());
			if (controller != null) {
				controller.get().onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(cls)) {
				IntentServiceController<? extends IntentService> service =
						Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create();
				Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service.get(), intent);
				service.destroy();
			} else {
				running.put(cls.getName(), Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1));
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void stop() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}
}
