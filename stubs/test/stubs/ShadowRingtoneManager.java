// Robolectric shadow standing in for the device's ringtone player, which Robolectric lacks: a
// ringtone that logs when it is played.
package stubs;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class ShadowRingtoneManager {

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        return new Ringtone(context, false) {
            @Override
            public void play() {
                Log.i("Ringtone", "played " + ringtoneUri);
            }
        };
    }
}
