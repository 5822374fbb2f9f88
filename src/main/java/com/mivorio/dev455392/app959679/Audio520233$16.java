/*
 * Callback for a live metadata lookup: on a result it shows the item's track info in the activity,
 * and on an error it keeps only some error texts in lastBadHtml.
 */
package com.mivorio.dev455392.app959679;

final class Audio520233$16 implements LiveMetadataTask.Callback {

	final Audio520233 activity;

    final AudioItem item;

	Audio520233$16(Audio520233 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onError(String text, int code) {
		// only HTTP and bad-content errors keep the text
		if (code != AsyncLoadTask.ERROR_HTTP && code != AsyncLoadTask.ERROR_BAD_CONTENT) {
			return;
		}
		this.activity.lastBadHtml = text;
	}

	@Override
    public final void onResult(StationInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}
}
