package com.syvonix.mop.plugins.common.util.file

import java.io.File
import java.text.DateFormat
import java.util.Date

object FileUtils {

    /**
     * True when the directory exists afterwards; false when the path is a file or cannot be
     * created.
     */
    @JvmStatic
    fun createOrExistsDir(dirPath: String): Boolean {
        val dir = File(dirPath)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    /** The current time in the given format. */
    @JvmStatic
    fun getNowString(format: DateFormat): String = format.format(Date())
}
