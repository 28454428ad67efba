/*
 * Chooses one flashlight implementation per process by API level: camera2 torch mode from API 23
 * on, the legacy Camera wrapper below it. Both the instance and the callback are static. Each
 * getInstance call replaces the callback but reuses the first instance until clean() clears it.
 */
package cn.dradaria.v5light.preset.compat;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;

public abstract class FlashlightCompat {
	protected Context mContext;
	protected static FlashlightCompat mInstance;
    protected static FlashLightCallback mFlashLightCallback;

	protected FlashlightCompat(Context mContext) {
		// Stores the application context, since the instance lives on in a static field beyond any
		// single caller.
		this.mContext = mContext.getApplicationContext();
	}

	public static FlashlightCompat getInstance(Context context, FlashLightCallback flashLightCallback) {
		mFlashLightCallback = flashLightCallback;
		if (mInstance == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				mInstance = new FlashlightCompatV23(context);
			} else {
				mInstance = new FlashlightCompatV23L(context);
			}
		}
		return mInstance;
	}


	public abstract void openFlash() throws CameraAccessException, CameraManager.LightException;

	public abstract void closeFlash() throws CameraAccessException, CameraManager.LightException;

    public void clean() {
    	if (mInstance != null)
    		mInstance = null;
    }
    
	/**
     * Callback class for flashlight mode events.
    */
    public interface FlashLightCallback {

	   /**
        * Invoked when the torch becomes unavailable.
        */
       public void handleOnTorchModeUnavailable();
    }
}
