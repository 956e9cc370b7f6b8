package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The camera driver of the QR scan dialog: opens the back camera on the scan surface, runs its
 * preview and hands single preview frames to a decoder.
 */
public class DialogInfo {
	/** Message sent to the decoder with a preview frame: obj = data, arg1 = width, arg2 = height. */
	public static final int MSG_PREVIEW_FRAME = 1;

	private Camera camera;
	private Point cameraResolution;
	private boolean previewing;

	public DialogInfo(Context context) {
	}

	public synchronized boolean isOpen() {
		return camera != null;
	}

	/** Opens the camera, shows its preview on holder and starts it. */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera");
			}
		}
		camera.setPreviewDisplay(holder);
		camera.setDisplayOrientation(90);
		Camera.Size size = camera.getParameters().getPreviewSize();
		cameraResolution = new Point(size.width, size.height);
		camera.startPreview();
		previewing = true;
	}

	/** Preview size of the open camera (x = width, y = height, landscape). */
	public synchronized Point getCameraResolution() {
		return cameraResolution;
	}

	/** Asks for the next preview frame; it arrives at handler as MSG_PREVIEW_FRAME. */
	public synchronized void requestPreviewFrame(final Handler handler) {
		if (camera == null || !previewing || handler == null) return;
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				Point resolution = getCameraResolution();
				if (data != null && resolution != null) {
					handler.obtainMessage(MSG_PREVIEW_FRAME, resolution.x, resolution.y, data).sendToTarget();
				}
			}
		});
	}

	/** Focuses once; the callback may be null. */
	public synchronized void autoFocus(Camera.AutoFocusCallback callback) {
		if (camera != null && previewing) {
			camera.autoFocus(callback);
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
		}
		previewing = false;
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}
}
