/*
 * Swaps dialog 3 for dialog 2, filling the owner's track-info fields from the item's title and
 * description only, blanking artist, album, year and shoutcast, and refreshing the views before
 * the dialog is shown.
 */
package com.mivorio.dev455392.app959679;

final class EmptyTrackInfoRunnable
implements Runnable
{
	final AudioItem item;
	final Audio520461 owner;
	
	EmptyTrackInfoRunnable(Audio520461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio520461.clearTrackInfo(owner);
		Audio520461.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio520461.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
