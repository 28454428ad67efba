/*
 * Implements the flash below API 23 on the legacy camera wrapper. Opening runs open, preview, then
 * torch mode. Closing turns the flash off, stops the preview and releases the camera. Any step
 * that throws LightException stops the sequence there.
 */
package cn.dradaria.v5light.preset.compat;

import android.content.Context;
import android.hardware.Camera;

public class FlashlightCompatV23L extends FlashlightCompat {

	private CameraManager mCameraManager = new CameraManager();

	public FlashlightCompatV23L(Context context) {
		super(context);
	}

	@Override
	public void openFlash() throws CameraManager.LightException {
		mCameraManager.openDriver(mContext);
		mCameraManager.startPreview();
		mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	@Override
	public void closeFlash() throws CameraManager.LightException {
		mCameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		mCameraManager.stopPreview();
		mCameraManager.closeDriver();
	}
}
