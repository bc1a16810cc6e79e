package com.mivorio.dev137436.app220709;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; weak, so a client never keeps a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
