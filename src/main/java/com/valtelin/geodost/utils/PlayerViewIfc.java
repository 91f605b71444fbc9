/*
 * A single-method callback that a player view implements to build its loading dialog for the
 * current video.
 */
package com.valtelin.geodost.utils;

/**
 * A player view sets up its loading dialog for the current video here.
 */
public interface PlayerViewIfc {
	public void doInitCustomView();
}
