/*
 * Fills the owner's track-info fields for one item and shows dialog 2 after removing dialog 3.
 * Title and description always come from the item, while artist, album and year come from the
 * result when it is non-null and are empty otherwise; the shoutcast field is always blanked.
 */
package com.mivorio.dev455392.app959679;

final class TrackInfoLoadedCallback
implements InfoCallback
{
	final AudioItem item;
	final Audio520461 owner;
	
	TrackInfoLoadedCallback(Audio520461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev455392.app959679.InfoCallback#onTrackInfo(com.mivorio.dev455392.app959679.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio520461.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's own title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio520461.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio520461.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	/** The tags could not be read: the error result class tells the user. */
	@Override
	public final void onError(String text, int code) {
		// run is called directly rather than posted, so the toast and dialog removal happen on
		// whichever thread delivers the error.
		new TrackInfoErrorRunnable(owner).run();
	}
}
