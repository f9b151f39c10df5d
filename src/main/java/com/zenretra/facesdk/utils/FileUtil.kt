/*
 * Copies one asset to a file in a folder, creating the folder first. The output stream replaces
 * any existing file.
 */
package com.zenretra.facesdk.utils

import android.content.Context
import com.zenretra.facesdk.utils.log.logError
import java.io.File
import java.io.IOException

object FileUtil {

    /**
     * 将 assets 中的文件复制到 targetFolder/targetName，目录不存在时创建；
     * assets 中没有该文件时只记录日志
     */
    @JvmStatic
    fun copyFileByAssets(context: Context, assetName: String, targetName: String, targetFolder: String) {
        try {
            val folder = File(targetFolder)
            // The mkdirs result is ignored. If the folder is still missing, opening the output
            // file throws, and that error is logged below.
            folder.mkdirs()
            context.assets.open(assetName).use { input ->
                File(folder, targetName).outputStream().use { output -> input.copyTo(output) }
            }
        } catch (e: IOException) {
            // Every IOException, including a missing asset, is only logged and never reaches the
            // caller.
            logError("复制 assets 文件失败 $assetName -> $targetFolder/$targetName : $e")
        }
    }
}
