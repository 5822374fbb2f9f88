package com.mivorio.dev455392.app959679;

/**
 * Callback for a stream-info request made for one AudioItem. Error text is kept on the owner, and
 * loaded info is shown for that item.
 */
final class Audio520233$16 implements LiveMetadataTask.Callback {

	final Audio520233 this$0;

    final AudioItem val$item;

	Audio520233$16(Audio520233 audio520233, AudioItem audioitem) {
		this.this$0 = audio520233;
		this.val$item = audioitem;
	}

	@Override
    public final void onError(String s, int i) {
		// only error codes -3 and -1 keep the text
		if (i != -3 && i != -1) {
			return;
		}
		this.this$0.lastBadHtml = s;
	}

	@Override
    public final void onResult(StationInfo downloadresult) {
		this.this$0.showTrackInfo(this.val$item, downloadresult);
	}
}
