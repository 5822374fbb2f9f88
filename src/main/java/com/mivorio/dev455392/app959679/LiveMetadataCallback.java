package com.mivorio.dev455392.app959679;

/**
 * Passes live station metadata results on to the owning activity for the given item.
 */
final class LiveMetadataCallback
implements LiveMetadataTask.Callback {
	final AudioItem item;
	final Audio520461 owner;
	
	LiveMetadataCallback(Audio520461 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev455392.app959679.LiveMetadataTask.Callback#onResult(com.mivorio.dev455392.app959679.StationInfo)
	 */
	@Override
	public final void onResult(StationInfo stationInfo) {
		owner.showTrackInfo(item, stationInfo);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev455392.app959679.LiveMetadataTask.Callback#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String badHtml, int error) {
		// Only bad-content and HTTP errors keep the bad HTML on the owner; all other error codes
		// are ignored.
		switch (error) {
		case AsyncLoadTask.ERROR_BAD_CONTENT:
		case AsyncLoadTask.ERROR_HTTP:
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}
