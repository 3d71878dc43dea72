package ru.si001.vkaudio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The phone's part that Robolectric leaves out: createPendingResult returns null there. This one
 * returns a PendingIntent whose send() reaches onActivityResult with its request code, as on a phone.
 */
@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
        String action = "result." + requestCode;
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callOnActivityResult(requestCode, Activity.RESULT_OK, intent);
            }
        }, new IntentFilter(action));
        return PendingIntent.getBroadcast(activity, requestCode, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }
}
