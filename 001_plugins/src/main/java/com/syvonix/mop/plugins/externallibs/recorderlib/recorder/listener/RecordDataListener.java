package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

public interface RecordDataListener {
    void onData(byte[] data);
}
