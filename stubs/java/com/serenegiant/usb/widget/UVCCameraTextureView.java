/*
 * Stand-in for the UVC camera library's preview TextureView (not the vendor's code): a plain
 * TextureView that hands out a CameraViewInterface once initCameraViewInterface() made it.
 */
package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class UVCCameraTextureView extends TextureView {

    private CameraViewInterface mCameraViewInterface;

    public UVCCameraTextureView(Context context) {
        super(context);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UVCCameraTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initCameraViewInterface() {
        mCameraViewInterface = new CameraViewInterface() {
        };
    }

    /** null until initCameraViewInterface() was called. */
    public CameraViewInterface getCameraViewInterface() {
        return mCameraViewInterface;
    }
}
