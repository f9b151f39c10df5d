/*
 * Runs a fingerprint matching loop on a caller-supplied worker Handler. It keeps an in-memory set
 * of enrolled templates keyed by string. Each pass captures an image, generates characteristics,
 * uploads the live template, then scores it with FPMatch against every stored template and reports
 * only the best one. startMatch and stopMatch communicate through volatile fields, so the loop can
 * be stopped from another thread. The template map is concurrent, so it can be edited while a pass
 * is iterating it.
 */
package com.zenretra.facesdk.fingerprint

import android.os.Handler
import android.os.SystemClock
import com.fpreader.fpcore.FPMatch
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_GEN_CHAR
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_GET_IMAGE
import com.zenretra.facesdk.fingerprint.Fingerprint.Companion.ACTION_UP_CHAR
import com.zenretra.facesdk.fingerprint.bean.FingerprintMatchResult
import com.zenretra.facesdk.fingerprint.listener.OnFingerprintMatchListener
import com.zenretra.facesdk.fingerprint.serialport.AsyncFingerprint
import java.util.concurrent.ConcurrentHashMap

/**
 * The posted loop holds the Handler's thread until stopMatch is called, so nothing else queued on
 * that Handler runs meanwhile.
 */
class FingerprintMatch(private val mAsyncFingerprint: AsyncFingerprint) {

    /**
     * Each iteration sees a weakly consistent view, so templates added or removed mid-pass may or
     * may not be scored; stored arrays are kept by reference, not copied.
     */
    private val mFingerprintTemplate: MutableMap<String, ByteArray> = ConcurrentHashMap()
    /**
     * Nulled by stopMatch so that a pass already running reports nothing after the stop.
     */
    @Volatile
    private var mListener: OnFingerprintMatchListener? = null
    /**
     * Checked once per loop turn, so a stop takes effect after the current pass and its sleeps, up
     * to about 600 ms.
     */
    @Volatile
    private var isStopMatch = false

    fun startMatch(workHandler: Handler, listener: OnFingerprintMatchListener) {
        mListener = listener
        isStopMatch = false
        workHandler.post(object : Runnable {
            override fun run() {
                while (!isStopMatch) {
                    matchFingerprint()
                    SystemClock.sleep(100)
                }
            }
        })
    }

    fun stopMatch() {
        mListener = null
        isStopMatch = true
    }

    public fun setFingerprintTemplate(template: HashMap<String, ByteArray>): Boolean {
        // Clearing then refilling is not atomic, so a concurrent pass may score an empty or partly
        // filled set.
        mFingerprintTemplate.clear()
        for (entry in template.entries) {
            mFingerprintTemplate[entry.key] = entry.value
        }
        return true
    }

    public fun addFingerprintTemplate(fingerprintKey: String, fingerprint: ByteArray): Boolean {
        mFingerprintTemplate[fingerprintKey] = fingerprint
        return true
    }

    public fun deleteFingerprintTemplate(fingerprintKey: String): ByteArray? {
        // Returns the removed template, or null when the key was not stored.
        return mFingerprintTemplate.remove(fingerprintKey)
    }

    public fun clearFingerprintTemplate(): Boolean {
        mFingerprintTemplate.clear()
        return true
    }

    private fun matchFingerprint() {
        // In every step, 0 means success; any other code is reported through onUpdateState and
        // ends the pass, and the loop retries after its 100 ms sleep.
        var result: Int = mAsyncFingerprint.PSGetImage()
        if (result != 0) {
            mListener?.onUpdateState(
                ACTION_GET_IMAGE,
                getGETImageMsg(result),
                result
            )
            // 2: no finger on the sensor, wait longer before retrying
            if (result == RESULT_NO_FINGERPRINT) {
                SystemClock.sleep(500)
            }
            return
        }
        result = mAsyncFingerprint.PSGenChar(1)
        if (result != 0) {
            mListener?.onUpdateState(
                ACTION_GEN_CHAR,
                genCharMsg(result),
                result
            )
            return
        }
        // A null upload is reported under ACTION_UP_CHAR with result -1, which no device code uses
        // here.
        val fingerprint: ByteArray? = mAsyncFingerprint.PSUpChar()
        if (fingerprint == null) {
            mListener?.onUpdateState(ACTION_UP_CHAR, "指纹提取失败", -1)
            return
        }
        val fpMatch = FPMatch.getInstance()
        // Starting at -1 means that with no templates the single result has score -1 and null key
        // and data; only a strictly higher score replaces the best, so ties keep the first entry
        // seen.
        var maxScore = -1
        var maxFingerprintKey: String? = null
        var maxFingerprint: ByteArray? = null
        for (entry in mFingerprintTemplate.entries) {
            val score = fpMatch.MatchTemplate(
                fingerprint, entry.value
            )
            if (score > maxScore) {
                maxScore = score
                maxFingerprintKey = entry.key
                maxFingerprint = entry.value
            }
        }
        // Always emits a one-element list with no threshold applied, so the listener must decide
        // whether the score counts as a match.
        mListener?.onMatchComplete(
            listOf(
                FingerprintMatchResult(
                    maxScore,
                    maxFingerprintKey,
                    maxFingerprint
                )
            )
        )
    }

    private fun getGETImageMsg(result: Int?): String {
        var msg: String = ""
        // Null and unlisted codes fall to the else branch.
        when (result) {
            0 -> msg = "指纹读取完成"
            1 -> msg = "数据错误"
            2 -> msg = "未感应到指纹"
            3 -> msg = "指纹读取失败"
            else -> msg = "未知"
        }
        return msg
    }

    private fun genCharMsg(result: Int?): String {
        var msg: String = ""
        // With no else branch, codes not listed return an empty message.
        when (result) {
            0 -> msg = "特征值生成成功"
            1 -> msg = "数据错误"
            6 -> msg = "指纹不清晰，无法生成特征值"
            7 -> msg = "指纹特征点太少，无法生成特征值"
            21 -> msg = "没有有效指纹数据"
        }
        return msg
    }

    companion object {
        // 0：指纹读取完成	1：数据错误	2：未感应到指纹	3：指纹读取失败
        // 0：特征值生成成功	1：数据错误	6：指纹不清晰，无法生成特征值
        // 7：指纹特征点太少，无法生成特征值	21：没有有效指纹数据
        const val RESULT_NO_FINGERPRINT = 2
    }
}
