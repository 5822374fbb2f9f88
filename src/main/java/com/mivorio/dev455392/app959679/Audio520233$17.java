package com.mivorio.dev455392.app959679;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio520233$17 implements InfoCallback {

	final Audio520233 this$0;
    final AudioItem val$item;

	Audio520233$17(Audio520233 audio520233, AudioItem audioitem) {
		this.this$0 = audio520233;
		this.val$item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackinfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearLastBadHtml();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackinfo != null) {
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		// The description always comes from the item, never from the looked-up info.
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfoImage();
		this.this$0.showingTrackInfo = true;
		this.this$0.displayAudioItem();
		this.this$0.showDialog(2);
	}

	/** The tags could not be read: the error result class tells the user. */
	@Override
	public final void onError(String text, int code) {
		new Audio520233$19(this.this$0).run();
	}
}
