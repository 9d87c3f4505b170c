package com.mivorio.dev137436.app215996;

final class Radio87211$16 implements InfoCallback
{
    Radio87211$16(Radio87211 radio87211, AudioItem item)
    {
        radio = radio87211;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(TrackData trackData)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        radio.removeDialog(3);
        Radio87211.access$5200(radio);
        radio.trackInfoTitle = audioItem.title;
        // Without track data, the fields are cleared so nothing from the previous track is left on
        // show.
        if(trackData != null)
        {
            radio.trackInfoArtist = trackData.artist;
            radio.trackInfoAlbum = trackData.album;
            radio.trackInfoYear = trackData.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blanked, because this path has no Shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio87211.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio87211.access$5400(radio);
        radio.showDialog(2);
    }

    private final AudioItem audioItem;
    private final Radio87211 radio;
}
