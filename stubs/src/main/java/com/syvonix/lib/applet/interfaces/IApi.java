// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): an API the host registers by name.
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

public interface IApi {
    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onCreate();

    void onResume();

    void onPause();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
