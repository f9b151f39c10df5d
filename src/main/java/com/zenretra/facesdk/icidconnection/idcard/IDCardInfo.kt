package com.zenretra.facesdk.icidconnection.idcard

import android.graphics.Bitmap

/**
 * Name, ID number and avatar are required; the other fields default to empty or 0L but may also be
 * null.
 */
data class IDCardInfo(
    /** 姓名 */
    var username:String,
    /** 身份证号码 */
    var userId:String,
    /** 头像图片 */
    var avatarBitmap: Bitmap,

    /** 性别（男/女） */
    var gender:String? = "",
    /** 民族 */
    var ethnic:String? = "",
    /** 住址 */
    var address:String? = "",
    /** 生日 */
    var birthday:Long? = 0L,
    var idNumber:String? = "",
    /** 签发机关 */
    var idDepartment:String? = "",
    /** 有效期限 */
    var idValid:Long? = 0L,
    /** 有效期开始 */
    var idValidStart:Long? = 0L,
    /** SAM 模块编号 */
    var samId:String? = ""
)
