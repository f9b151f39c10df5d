package com.zenretra.facesdk.camera.bean

/**
 * 相机类型：VL 可见光相机，IR 红外相机
 */
enum class CameraType {
    CAMERA_TYPE_VL,
    CAMERA_TYPE_IR
}
