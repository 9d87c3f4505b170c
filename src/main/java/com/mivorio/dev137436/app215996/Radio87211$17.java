package com.mivorio.dev137436.app215996;

final class Radio87211$17
    implements Runnable
{
    Radio87211$17(Radio87211 radio87211, AudioItem item)
    {
        radio = radio87211;
        audioItem = item;
    }

    /**
     * This shows the same dialog as the info callback but with only the item's own title and
     * description; every looked-up field is blank.
     */
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio87211.access$5200(radio);
        Radio87211.access$5400(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio87211.access$5000(radio);
        // Set before showDialog so the flag is already true when the dialog is built.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final AudioItem audioItem;
    private final Radio87211 radio;
}
