package com.TortaVia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the services hand to their clients: serviceRef.get() gives the service. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
