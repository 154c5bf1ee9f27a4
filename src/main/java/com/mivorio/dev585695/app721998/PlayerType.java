/*
 * Lists the ways a track can be played; STREAM is the only one.
 */
package com.mivorio.dev585695.app721998;

/** How the audio screens play a track. */
public enum PlayerType {
    STREAM
}
