/*
 * Stand-in for Google Play Games services: a token naming an API for GoogleApiClient.Builder.addApi.
 * Not the real SDK; written from this project's calls.
 */
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
