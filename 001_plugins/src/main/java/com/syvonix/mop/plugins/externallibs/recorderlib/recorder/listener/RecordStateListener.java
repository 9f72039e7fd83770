package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordManager;

public interface RecordStateListener {
    void onStateChange(RecordManager.RecordState state);

    void onError(String error);
}
