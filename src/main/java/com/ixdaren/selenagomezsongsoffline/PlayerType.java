package com.ixdaren.selenagomezsongsoffline;

/**
 * The kinds of audio player. AudioService, which streams or plays files with a MediaPlayer, is
 * the only one.
 */
public enum PlayerType {
    STREAM
}
