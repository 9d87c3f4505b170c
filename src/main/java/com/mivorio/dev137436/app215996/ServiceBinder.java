package com.mivorio.dev137436.app215996;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a local service returns from onBind: it hands the service itself to the activity
 * that binds it, through a weak reference so that the binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
