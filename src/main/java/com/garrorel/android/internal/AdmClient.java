/*
 * Wraps the optional ADM messaging class through reflection, so this code loads and runs whether
 * or not that class is present. The constructor tries once to build an instance, and every later
 * call goes through one reflective helper that turns any failure into null. Callers therefore see
 * false or null instead of exceptions.
 */
package com.garrorel.android.internal;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

final class AdmClient {

	private final Object adm;

	/**
	 * A missing class is silent, a throwing constructor is logged as an error with its cause, and
	 * any other failure is logged as a warning; in each of these cases adm stays null.
	 */
	AdmClient(Context context) {
		Object adm;
		try {
			adm = Class.forName("com.amazon.device.messaging.ADM")
			.getConstructor(Context.class).newInstance(context);
		} catch (final ClassNotFoundException e) {
			adm = null;
		}
		catch (final InvocationTargetException e) {
			Log.e("GarroRelPush", "Failed to initialize ADM", e.getTargetException());
			adm = null;
		}
		catch (final Exception e) {
			Log.w("GarroRelPush", "Failed to initialize ADM", e);
			adm = null;
		}
		this.adm = adm;
	}

	/**
	 * Looks up a public no-argument method by name and calls it; a null adm or any reflective
	 * failure yields null.
	 */
	private Object invokeAdm(String method) {
		Object result;
		try {
			if (adm == null) return null;
			result = adm.getClass().getMethod(method).invoke(adm);
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	boolean isSupported() {
		Object result = invokeAdm("isSupported");
		// A null or non-Boolean result counts as unsupported.
		return (result instanceof Boolean) ? ((Boolean) result).booleanValue() : false;
	}

	void startRegister() {
		invokeAdm("startRegister");
	}

	String getRegistrationId() {
		Object result = invokeAdm("getRegistrationId");
		return (result instanceof String) ? (String) result : null;
	}
}
