/*
 * Shows the item's track-info dialog using only its title and description. Artist, album, year and
 * shoutcast fields are blanked, after the progress dialog is removed and any stored bad-HTML text
 * is cleared.
 */
package com.mivorio.dev455392.app959679;

final class Audio520233$18
    implements Runnable
{

    final Audio520233 activity;

    final AudioItem item;

    Audio520233$18(Audio520233 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio520233.DIALOG_GETTING_STREAM_INFO);
        activity.clearLastBadHtml();
        activity.displayAudioItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoImage();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio520233.DIALOG_SHOW_STREAM_INFO);
    }
}
