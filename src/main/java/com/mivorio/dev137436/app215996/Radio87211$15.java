package com.mivorio.dev137436.app215996;

final class Radio87211$15 implements TrackInfoLookup.ResultListener
{
    Radio87211$15(Radio87211 radio87211, AudioItem item)
    {
        radio = radio87211;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Radio87211.access$3100(radio, audioItem, trackinfo);
    }

    @Override
    public final void onStatus(String htmlResponse, int code)
    {
        // Only codes -3 and -1 keep the response text; every other status is ignored.
        switch(code)
        {
            case -3: 
            case -1: 
                // Keeps the most recent bad response on the activity so it can be looked at later.
                radio.lastBadHtml = htmlResponse;
                break;
        }
    }

    private final AudioItem audioItem;
    private final Radio87211 radio;
}
