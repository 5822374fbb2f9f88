/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev455392.app959679;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio520461 owner;
	
	TrackInfoErrorRunnable(Audio520461 owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
