package com.mivorio.dev455392.app959679;

/** The tags of an audio file; an absent tag is "". */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
