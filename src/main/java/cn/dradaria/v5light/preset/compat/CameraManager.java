/*
 * Drives the torch through the legacy android.hardware.Camera API: open the camera, start preview,
 * set the flash mode, then undo these steps in reverse to turn it off. mCamera, mInitialized and
 * mPreviewing track that lifecycle. Every public method is synchronized, so the flags and the
 * camera change together. With no camera open, the preview and flash calls return quietly instead
 * of failing. Platform exceptions become LightException, and an error reported by the camera stops
 * LightService.
 */
package cn.dradaria.v5light.preset.compat;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;

import cn.dradaria.v5light.preset.service.LightService;

import java.lang.reflect.Method;

public class CameraManager {

    private static final String TAG = "v5light:" + "[CameraManager]";

    /**
     * Static, so every instance shares one field, and each successful open replaces it with a
     * callback bound to that call's context.
     */
    private static Camera.ErrorCallback mErrorCallback = null;

    /**
     * Non-static inner class, so it can only be created with an enclosing CameraManager; it
     * carries no message or cause.
     */
    public class LightException extends Exception {
    }

    private Camera mCamera = null;
    private boolean mInitialized = false;
    private boolean mPreviewing = false;

    /*
      On msm8994 and msm8952 the camera is opened through openLegacy(),
      falling back to Camera.open() if that fails.
    */
    private Camera open8994Driver() {
        // openLegacy is looked up by reflection. Any failure, whether the method is missing or
        // throws when invoked, falls back to Camera.open().
        Method openLegacy = null;
        Camera camera = null;
        try {
            openLegacy = Camera.class.getMethod("openLegacy", int.class, int.class);
            camera = (Camera) openLegacy.invoke(Camera.class, 0, 0x00000100);
        } catch (Exception e) {
            e.printStackTrace();
            camera = Camera.open();
        }
        return camera;
    }

    public synchronized void openDriver(final Context context) throws LightException {
        Log.d(TAG, "openDriver(), initialized : " + mInitialized);

        // Later calls do nothing until closeDriver clears the flag.
        if (mInitialized) {
            return;
        }
        if (mCamera == null) {
            try {
            	if (needToCall8994Platform()) {
                    mCamera = open8994Driver();
                } else {
                    mCamera = Camera.open();
                }              
            	// Camera.open() returns null when there is no back-facing camera; the
            	// LightException thrown here goes through the catch below.
            	if (mCamera == null) {
                    throw new LightException();
                }
            	 /* stop the light service when the camera reports an error */
            	 mErrorCallback = new Camera.ErrorCallback() {
                     public void onError(int error, Camera camera) {
                       Intent stopIntent = new Intent();
                       stopIntent.setClass(context, LightService.class);
                       context.stopService(stopIntent);
                     }
                };
                mCamera.setErrorCallback(mErrorCallback);
                Camera.Parameters parameter = mCamera.getParameters();
                // Writes the vendor key ois_key as 0. If the driver rejects the parameter set, the
                // whole open fails and the camera is released.
                parameter.set("ois_key", 0);
                try {
                    mCamera.setParameters(parameter);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    throw new LightException();
                }
            	mInitialized = true;
            	Log.d(TAG, "openDriver(), success.");
        	} catch (Exception eopen) {
                  eopen.printStackTrace();
                  // A camera that opened but could not be set up is released, so the next
                  // openDriver opens it again.
                  if (mCamera != null) {
                      mCamera.release();
                      mCamera = null;
                  }
                  throw new LightException();
            }
            
        }
    }

    /**
     * With no camera, only the flag is reset. The finally block clears every field even when
     * release throws, so a failed close still leaves the manager ready for a fresh openDriver.
     */
    public synchronized void closeDriver() throws LightException {
        Log.d(TAG, "closeDriver(), initialized : " + mInitialized);
        if (mCamera == null) {
            mInitialized = false;
            return;
        }
        if (mInitialized) {
            try {
                mCamera.release();
            } catch (Exception e) {
                e.printStackTrace();
                throw new LightException();
            } finally {
                mInitialized = false;
                mPreviewing = false;
                mCamera = null;
                Log.d(TAG, "closeDriver(), success");
            }
        }
    }

    /**
     * Repeat calls do not restart the preview. With no camera it returns without error, leaving
     * setFlashMode to no-op as well.
     */
    public synchronized void startPreview() throws LightException {
        Log.d(TAG, "startPreview(), previewing : " + mPreviewing);
        if (mPreviewing) {
            return;
        }
        if (mCamera == null) {
            mPreviewing = false;
            Log.d(TAG, "startPreview(), camera is null, return");
            return;
        }
        try {
            mCamera.startPreview();
            mPreviewing = true;
            Log.d(TAG, "startPreview(), success.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new LightException();
        }
    }

    /**
     * mPreviewing is cleared in finally even if stopPreview throws, so the next startPreview tries
     * again instead of skipping.
     */
    public synchronized void stopPreview() throws LightException {
        Log.d(TAG, "stopPreview(), previewing : " + mPreviewing);
        if (mCamera == null) {
            mPreviewing = false;
            Log.d(TAG, "stopPreview(), camera is null, return");
            return;
        }
        if (mPreviewing) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
                throw new LightException();
            } finally {
                mPreviewing = false;
                Log.d(TAG, "stopPreview(), stopped.");
            }
        }
    }

    /**
     * Reports FLASH_MODE_OFF, instead of throwing, when the camera is absent or its parameters
     * cannot be read.
     */
    public synchronized String getFlashMode() {
    	Log.d(TAG, "getFlashMode(), mCamera : " + mCamera);
        String flashmode = Camera.Parameters.FLASH_MODE_OFF;
        if (mCamera == null) {
        	Log.d(TAG, "getFlashMode(), camera null.");
            return flashmode;
        }
        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return flashmode;
        }
        if (parameters == null) {
            return flashmode;
        }
        try {
            flashmode = parameters.getFlashMode();
            return flashmode;
        } catch (Exception e) {
            e.printStackTrace();
            return flashmode;
        }
    }

    /**
     * Reads the full parameter set, changes only the flash mode and writes it back. A missing
     * camera or null parameters return silently, while a failed read or apply throws
     * LightException.
     */
    public synchronized void setFlashMode(String flashMode) throws LightException {
    	Log.d(TAG, "setFlashMode(), mCamera : " + mCamera);
        if (mCamera == null) {
        	Log.d(TAG, "setFlashMode(), camera null.");
            return;
        }
        Camera.Parameters parameters = null;
        try {
            parameters = mCamera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            throw new LightException();
        }
        if (parameters == null) {
            return;
        }
        parameters.setFlashMode(flashMode);
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new LightException();
        }
        Log.d(TAG, "setFlashMode(), success.");
    }

    /**
     * Reads ro.board.platform through the hidden SystemProperties class. If reflection fails,
     * hardware stays null, the result is false and the plain Camera.open() path is used.
     */
    private boolean needToCall8994Platform() {

        String hardware = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            hardware = (String) get.invoke(systemProperties, "ro.board.platform", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        return "msm8994".equals(hardware) || "msm8952".equals(hardware);
    }
}
