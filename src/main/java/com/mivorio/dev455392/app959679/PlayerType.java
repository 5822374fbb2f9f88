package com.mivorio.dev455392.app959679;

/** How podcast tracks are played: streamed, or downloaded first. */
public enum PlayerType {
    STREAM, DOWNLOAD
}
