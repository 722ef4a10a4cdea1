/*
 * An enum of the two ways a podcast item can start playing.
 */
package com.mivorio.dev137436.app344456;

/**
 * How a podcast item plays by default: streamed from its link, or downloaded first.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
