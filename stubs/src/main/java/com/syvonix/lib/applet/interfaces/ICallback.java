// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): the answer channel of one API call.
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

public interface ICallback {
    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
