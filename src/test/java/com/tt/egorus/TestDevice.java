/*
 * Registers the default ringtone URI with Robolectric's media player shadow, so code that plays
 * that ringtone finds it instead of failing.
 */
package com.tt.egorus;

import android.media.RingtoneManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What a device has that Robolectric leaves out. */
public final class TestDevice {
    private TestDevice() {
    }

    public static void hasARingtone() {
        // The media info gives a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
