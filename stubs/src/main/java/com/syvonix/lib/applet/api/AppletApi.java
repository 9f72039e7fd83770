// Stand-in for the mini-program host SDK (com.syvonix.lib.applet): an API that is told which applet calls it.
package com.syvonix.lib.applet.api;

import android.content.Context;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import org.json.JSONObject;

public abstract class AppletApi extends BaseApi {

    public AppletApi(Context context) {
        super(context);
    }

    public abstract void invoke(String appId, String event, JSONObject param, ICallback callback);

    /** A call without an applet id is made on behalf of the applet that the hosting activity runs. */
    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String appId = context instanceof FinAppHomeActivity ? ((FinAppHomeActivity) context).mAppConfig.getAppId() : "";
        invoke(appId, event, param, callback);
    }
}
