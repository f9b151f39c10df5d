package com.zenretra.facesdk.camera.bean

/**
 * 打开相机的参数
 *
 * @property cameraType 相机类型
 * @property width 预览宽度
 * @property height 预览高度
 * @property rotation 预览旋转角度（0、90、180、270）
 * @property cameraMaxReopenCount 超时后最多重新打开相机的次数
 * @property cameraPreviewCallbackTimeout 两帧预览数据之间的最大间隔，单位 ms
 * @property openCameraTimeout 打开相机到第一帧预览数据的最大时长，单位 ms
 * @property isPreviewAfterOpen 打开相机后是否立即预览
 */
class OpenCameraParams(
    var cameraType: CameraType = CameraType.CAMERA_TYPE_VL,
    var width: Int = 640,
    var height: Int = 480,
    var rotation: Int = 0,
    var cameraMaxReopenCount: Int = 3,
    var cameraPreviewCallbackTimeout: Long = 3000L,
    var openCameraTimeout: Long = 5000L,
    var isPreviewAfterOpen: Boolean = true
)
