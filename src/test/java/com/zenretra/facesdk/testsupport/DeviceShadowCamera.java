package com.zenretra.facesdk.testsupport;

import android.hardware.Camera;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, doing two things a device does: it refuses parameters with a preview size
 * it does not support, and it keeps every camera opened in {@link #OPENED}, so a test can see that
 * each one was released.
 */
@Implements(Camera.class)
public class DeviceShadowCamera extends ShadowCamera {

    public static final List<Camera> OPENED = new CopyOnWriteArrayList<>();

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        OPENED.add(camera);
        return camera;
    }

    @Implementation
    @Override
    protected void setParameters(Camera.Parameters params) {
        if (!params.getSupportedPreviewSizes().contains(params.getPreviewSize())) {
            throw new RuntimeException("setParameters failed");
        }
        super.setParameters(params);
    }
}
