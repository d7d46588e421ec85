// Stand-in for the native engine: NativeActivity.onCreate loads the app's renderer and game UI,
// a native library that is not in this repo and cannot load under Robolectric. This shadow
// runs only Activity's own onCreate and loads nothing native.
package com.sylaza.mrarcade.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle saved) {
        reflector(ActivityOnCreate.class, nativeActivity).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle saved);
    }
}
