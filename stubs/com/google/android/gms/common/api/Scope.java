/*
 * Stand-in for Google Play Games services: a token naming a scope for GoogleApiClient.Builder.addScope.
 * Not the real SDK; written from this project's calls.
 */
package com.google.android.gms.common.api;

public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
