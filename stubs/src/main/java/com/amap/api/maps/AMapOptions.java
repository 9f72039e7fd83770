// Stand-in for AMap's AMapOptions (com.amap.api.maps.AMapOptions): the initial camera and gestures.
package com.amap.api.maps;

import android.os.Parcel;
import android.os.Parcelable;
import com.amap.api.maps.model.CameraPosition;
import java.io.Serializable;

public class AMapOptions implements Parcelable, Serializable {
    CameraPosition camera;
    /**
     * Only the camera and these five gesture flags are kept; other SDK options, such as map type
     * or logo position, are absent from this stub.
     */
    boolean tilt = true, zoom = true, zoomControls = true, scroll = true, rotate = true;

    public AMapOptions camera(CameraPosition c) { camera = c; return this; }
    public AMapOptions tiltGesturesEnabled(boolean b) { tilt = b; return this; }
    public AMapOptions zoomGesturesEnabled(boolean b) { zoom = b; return this; }
    public AMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }
    public AMapOptions scrollGesturesEnabled(boolean b) { scroll = b; return this; }
    public AMapOptions rotateGesturesEnabled(boolean b) { rotate = b; return this; }
    public CameraPosition getCamera() { return camera; }

    @Override public int describeContents() { return 0; }
    @Override public void writeToParcel(Parcel dest, int flags) { dest.writeSerializable(this); }
    public static final Creator<AMapOptions> CREATOR = new Creator<AMapOptions>() {
        @Override public AMapOptions createFromParcel(Parcel in) { return (AMapOptions) in.readSerializable(); }
        @Override public AMapOptions[] newArray(int size) { return new AMapOptions[size]; }
    };
}
