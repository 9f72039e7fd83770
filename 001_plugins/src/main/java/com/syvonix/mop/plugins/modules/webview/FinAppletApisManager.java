/*
 * Routes calls from an applet web page to custom APIs registered with the global extension web API
 * manager, and forwards the host activity's lifecycle to them. invoke looks up the API by event
 * name and records it with a callback in a concurrent map until that callback reports success,
 * failure or cancellation. Activity results go only to APIs that still have a pending call.
 * Callbacks wrap the result JSON with an errMsg of "name:status" and send it back through the
 * bridge under the event's callback id.
 */
package com.syvonix.mop.plugins.modules.webview;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序自定义api管理器
 */
public class FinAppletApisManager {

    private static final String TAG = "a";

    /**
     * Written by invoke and pruned by each completing callback. It is cleared on destroy and read
     * by dispatchActivityResult. Inserting an equal Event replaces the earlier pair.
     */
    private final Map<Event, Pair<IApi, ICallback>> pendingCallbacks = new ConcurrentHashMap<>();

    private Activity activity;

    public FinAppletApisManager(@NonNull Activity activity) {
        FinAppTrace.d(TAG, "FinAppletApisManager create");
        this.activity = activity;
    }

    @NonNull
    private ApiCallback createCallback(Event event, IBridge bridge) {
        return new WebCallback(event, bridge);
    }

    /**
     * Null registry values are skipped here and in the other lifecycle dispatchers.
     */
    public void dispatchCreate() {
        for (Map.Entry<String, IApi> entry : FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().entrySet()) {
            IApi api = entry.getValue();
            if (api != null) {
                api.onCreate();
            }
        }
    }

    public void dispatchResume() {
        for (Map.Entry<String, IApi> entry : FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().entrySet()) {
            IApi api = entry.getValue();
            if (api != null) {
                api.onResume();
            }
        }
    }

    public void dispatchPause() {
        for (Map.Entry<String, IApi> entry : FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().entrySet()) {
            IApi api = entry.getValue();
            if (api != null) {
                api.onPause();
            }
        }
    }

    /**
     * The pending calls are dropped after the APIs are destroyed. Callbacks firing later then
     * remove nothing, but they still send to their bridge.
     */
    public void dispatchDestroy() {
        for (Map.Entry<String, IApi> entry : FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().entrySet()) {
            IApi api = entry.getValue();
            if (api != null) {
                api.onDestroy();
            }
        }
        pendingCallbacks.clear();
    }

    /**
     * Only APIs with an unfinished call receive the result, each paired with its own callback. An
     * API with two pending events is called twice. Entries whose handler's apis() is null are
     * skipped.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<Event, Pair<IApi, ICallback>> entry : pendingCallbacks.entrySet()) {
            Pair<IApi, ICallback> pair = entry.getValue();
            IApi apiHandler = pair.first;
            if (apiHandler != null && apiHandler.apis() != null) {
                apiHandler.onActivityResult(requestCode, resultCode, data, pair.second);
            }
        }
    }

    public void dispatchNewIntent(Intent intent) {
        for (Map.Entry<String, IApi> entry : FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().entrySet()) {
            IApi api = entry.getValue();
            if (api != null) {
                api.onNewIntent(intent);
            }
        }
    }

    /**
     * An unregistered event name is silently ignored, and the page gets no callback. The pair is
     * stored before invoking, so a handler that completes synchronously inside invoke removes its
     * own entry rather than leaving a stale one.
     */
    public void invoke(Event event, IBridge bridge) {
        ApiCallback callback = createCallback(event, bridge);
        IApi apiHandler = FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().get(event.getName());
        if (apiHandler != null) {
            pendingCallbacks.put(event, Pair.create(apiHandler, callback));
            apiHandler.invoke(event.getName(), event.getParam(), callback);
        }
    }

    /**
     * Binds one event and bridge. Every terminal call removes the event from the pending map
     * before replying. Subclasses decide how the reply reaches the page.
     */
    private abstract class ApiCallback implements ICallback {
        private Event event;
        private IBridge bridge;

        ApiCallback(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        public abstract void sendCallback(IBridge bridge, String id, String data);

        /**
         * Mutates and returns the given object, or a fresh one if null. A failed call to
         * getLocation with no result yields {"errMsg":"getLocation:fail"}. On a JSONException the
         * JSON is returned without errMsg.
         */
        private String assembleResult(JSONObject result, String methodName, String status) {
            if (result == null) {
                result = new JSONObject();
            }
            try {
                result.put("errMsg", String.format("%s:%s", methodName, status));
            } catch (JSONException e) {
                FinAppTrace.e("Api", "assemble result exception!");
            }
            return result.toString();
        }

        @Override
        public void onSuccess(JSONObject result) {
            // Removal happens even with a null bridge, so the call is never left pending just
            // because there is no page to answer.
            pendingCallbacks.remove(event);
            if (bridge != null) {
                String s = assembleResult(result, event.getName(), "ok");
                sendCallback(bridge, event.getCallbackId(), s);
            }
        }

        /**
         * Same as a failure with no result data.
         */
        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject result) {
            pendingCallbacks.remove(event);
            if (bridge != null) {
                String s = assembleResult(result, event.getName(), "fail");
                sendCallback(bridge, event.getCallbackId(), s);
            }
        }

        /**
         * Same as a cancellation with no result data.
         */
        public void onCancel() {
            onCancel(null);
        }

        public void onCancel(JSONObject result) {
            pendingCallbacks.remove(event);
            if (bridge != null) {
                String s = assembleResult(result, event.getName(), "cancel");
                sendCallback(bridge, event.getCallbackId(), s);
            }
        }

        /**
         * If no activity can handle the intent, the call is failed and the page is told. A
         * successful launch does not complete the callback.
         */
        public void startActivity(Intent intent) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        /**
         * On success the entry stays pending, which is how the later result reaches the handler
         * through dispatchActivityResult.
         */
        public void startActivityForResult(Intent intent, int requestCode) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }
    }

    /**
     * Delivers replies to the page through bridge.webCallback, keyed by the event's callback id.
     */
    private class WebCallback extends ApiCallback {

        private WebCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void sendCallback(IBridge bridge, String id, String data) {
            bridge.webCallback(id, data);
        }
    }
}
