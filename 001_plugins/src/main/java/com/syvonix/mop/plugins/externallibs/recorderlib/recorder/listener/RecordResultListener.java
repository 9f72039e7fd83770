package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File recordFile, long recordTime);
}
