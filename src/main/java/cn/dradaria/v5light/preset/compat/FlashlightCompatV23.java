/*
 * Switches the flash with camera2's setTorchMode, which needs no open camera or preview. At
 * construction, init registers a torch callback that forwards unavailability events to the static
 * FlashLightCallback. clean clears the shared instance and unregisters that callback.
 */
package cn.dradaria.v5light.preset.compat;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;

public class FlashlightCompatV23 extends FlashlightCompat {

	private android.hardware.camera2.CameraManager mCManager;
   	private android.hardware.camera2.CameraManager.TorchCallback mTorchCallback;
	public FlashlightCompatV23(Context context) {
		super(context);
		init();
	}

	@Override
	public void openFlash() throws CameraAccessException {
		// Always targets the first camera id the system lists; closeFlash uses the same index, so
		// the two calls act on one camera.
		String cameraId = mCManager.getCameraIdList()[0];
		mCManager.setTorchMode(cameraId, true);
	}

	@Override
	public void closeFlash() throws CameraAccessException {
		String cameraId = mCManager.getCameraIdList()[0];
		mCManager.setTorchMode(cameraId, false);
	}

	private void init() {
		mCManager = (android.hardware.camera2.CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		mTorchCallback = new android.hardware.camera2.CameraManager.TorchCallback() {
            /**
            * Invoked when the torch becomes unavailable; notifies the
            * registered callback.
            */
            @Override
            public void onTorchModeUnavailable(String cameraId) {
                super.onTorchModeUnavailable(cameraId);
                // Reads the static callback when the event fires, so the one most recently passed
                // to getInstance is notified.
                mFlashLightCallback.handleOnTorchModeUnavailable();
            }

            /**
             * Invoked when the torch mode changes.
            */
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                super.onTorchModeChanged(cameraId, enabled);
            }
        };
        // With a null Handler, callbacks are delivered on the Looper of the thread that runs this
        // constructor.
        mCManager.registerTorchCallback(mTorchCallback, null);
	}

    @Override
    public void clean() {
    	super.clean();
    	if (mCManager != null)
            mCManager.unregisterTorchCallback(mTorchCallback);
    }
}
