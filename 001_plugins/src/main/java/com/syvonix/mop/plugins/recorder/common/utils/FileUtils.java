package com.syvonix.mop.plugins.recorder.common.utils;

import java.io.File;

public class FileUtils {

    public static boolean isFileExists(File file) {
        return file != null && file.isFile();
    }
}
