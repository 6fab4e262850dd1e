// Stand-in for aacdecoder-android's MP3Player: the same stream reader as the AACPlayer stand-in.
package com.spoledge.aacdecoder;

public class MP3Player extends AACPlayer {

	public MP3Player(PlayerCallback playerCallback) {
		super(playerCallback);
	}
}
