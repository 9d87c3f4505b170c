package com.mivorio.dev137436.app215996;

import android.widget.Toast;

final class Radio87211$18
    implements Runnable
{
    Radio87211$18(Radio87211 radio87211)
    {
        radio = radio87211;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio87211 radio;
}
