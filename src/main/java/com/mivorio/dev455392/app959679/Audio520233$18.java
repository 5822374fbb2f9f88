package com.mivorio.dev455392.app959679;

/**
 * Shows track info for an item from its own title and description only, with the other fields
 * blank.
 */
final class Audio520233$18
    implements Runnable
{

    final Audio520233 this$0;

    final AudioItem val$item;

    Audio520233$18(Audio520233 audio520233, AudioItem audioitem)
    {
        this$0 = audio520233;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearLastBadHtml();
        // The item is redrawn here before the fields are set, so what it displays must not depend
        // on them.
        this$0.displayAudioItem();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfoImage();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
