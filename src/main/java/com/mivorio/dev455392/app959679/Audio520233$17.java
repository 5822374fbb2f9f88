/*
 * Callback for reading an item's track tags. On success it closes the progress dialog, fills the
 * activity's track-info fields from the item and the tags, and opens the info dialog. A null
 * trackInfo leaves artist, album and year empty. Errors are handed to Audio520233$19.
 */
package com.mivorio.dev455392.app959679;

final class Audio520233$17 implements InfoCallback {

	final Audio520233 activity;
    final AudioItem item;

	Audio520233$17(Audio520233 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(Audio520233.DIALOG_GETTING_STREAM_INFO);
		this.activity.clearLastBadHtml();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.setTrackInfoImage();
		this.activity.showingTrackInfo = true;
		this.activity.displayAudioItem();
		this.activity.showDialog(Audio520233.DIALOG_SHOW_STREAM_INFO);
	}

	/** The tags could not be read: the error result class tells the user. */
	@Override
	public final void onError(String text, int code) {
		new Audio520233$19(this.activity).run();
	}
}
