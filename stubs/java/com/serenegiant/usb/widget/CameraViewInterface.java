/*
 * Stand-in for the UVC camera library's preview-view interface (not the vendor's code): a marker
 * for the view a USB camera previews into; the project calls none of its members.
 */
package com.serenegiant.usb.widget;

public interface CameraViewInterface {
}
