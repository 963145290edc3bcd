// Stands in for the device's hand-over of an intent when a screen starts another: the system
// receives a copy, written to a Parcel at the moment of the call (Robolectric keeps the caller's
// own object, so a list changed afterwards would change the started screen's extras too).
// Registered for the start and every test in robolectric.properties.
package hoststubs;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

@Implements(Instrumentation.class)
public class DeviceIntents extends ShadowInstrumentation {

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread,
            IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(parcel);
            sent.setExtrasClassLoader(who.getClassLoader());
            return super.execStartActivity(who, contextThread, token, target, sent, requestCode, options);
        } finally {
            parcel.recycle();
        }
    }
}
