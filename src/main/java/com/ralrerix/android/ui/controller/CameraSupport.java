package com.ralrerix.android.ui.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.core.content.ContextCompat;

import com.ralrerix.android.MstrApplication;

/**
 * Camera facts the photo uploader widget checks before it offers to take a picture: whether the
 * device has a camera, whether the app may use it, and how many cameras face front and back.
 */
class CameraSupport {

    private static Context context() {
        return MstrApplication.getInstance();
    }

    static boolean isAvailable() {
        Context context = context();
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    static String getUnavailableReason() {
        return "No camera is available on this device.";
    }

    static boolean isPermissionDenied() {
        Context context = context();
        return context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;
    }

    static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    static int getFrontCameraCount() {
        return countFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    static int getBackCameraCount() {
        return countFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static int countFacing(int facing) {
        int count = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                count++;
            }
        }
        return count;
    }
}
