// Stand-in for Android's managed dialogs: Robolectric's ShadowActivity keeps showDialog /
// removeDialog / dismissDialog in a map of its own (no onPrepareDialog on a second show, no
// dismiss on removeDialog, nothing saved or restored with the activity). This shadow hands those
// calls to Activity's own code, as Android runs it. Named in src/test/resources/robolectric.properties.
package com.ixdaren.selenagomezsongsoffline.host;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, this.real).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, this.real).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, this.real).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
