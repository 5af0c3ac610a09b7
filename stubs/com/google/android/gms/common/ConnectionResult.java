/*
 * Stand-in for Google Play Games services: the result of a failed connection. Not the real SDK;
 * written from this project's calls. A test makes one and hands it to GoogleApiClient.failNextConnect.
 */
package com.google.android.gms.common;

import android.content.Intent;

public class ConnectionResult {

	private final int errorCode;
	/** Started by BaseGameUtils.resolveConnectionFailure; null means there is nothing to resolve. */
	private final Intent resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public Intent getResolution() {
		return resolution;
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
