package com.mivorio.dev455392.app959679;

/** The status of a live station, as its status page gives it. */
public class StationInfo {
    private static final StationInfo EMPTY = new StationInfo();

    /** 1 while the station streams, 0 when it is off the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /** The shared instance that stands for "no station info". */
    public static StationInfo empty() {
        return EMPTY;
    }

    /** The song on the air; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Reads the page's comma-separated fields: current, status, peak, max, unique listeners, bitrate, song title. */
    static StationInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            StationInfo info = new StationInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim().replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
