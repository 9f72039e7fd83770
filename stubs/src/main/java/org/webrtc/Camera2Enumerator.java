// Stand-in for org.webrtc.Camera2Enumerator (cameras through android.hardware.camera2, not rebuilt):
// supported from API 21; lists the same named stand-in cameras as the Camera1Enumerator stand-in.
package org.webrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= 21;
    }
}
