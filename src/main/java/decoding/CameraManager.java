/*
 * Runs a repeating task on the main thread that, while the activity's scan dialog has an open
 * scanner, requests a preview frame for the dialog's decoder every 300 ms and autofocuses at most
 * every 2 s. start begins the loop, pause and stop cancel it, and release also drops the activity.
 */
package decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obtatec.lol.myactivity.InfoActivity;

import app.account.HomeDialogFragment;
import camera.DialogInfo;

/**
 * Drives the scan dialog's camera while scanning: every FRAME_MS it hands the next preview frame
 * to the dialog's decoder, and every FOCUS_MS it focuses again.
 */
public class CameraManager {
	private static final long FRAME_MS = 300L;
	private static final long FOCUS_MS = 2000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InfoActivity activity;
	private long lastFocus = 0L;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			HomeDialogFragment fragment = activity == null ? null : DecoderThread.dialog(activity);
			// Without a dialog the task returns before rescheduling, so the loop ends until start
			// is called again.
			if (fragment == null) return;
			DialogInfo scanner = fragment.getScanner();
			if (scanner != null && scanner.isOpen()) {
				scanner.requestPreviewFrame(fragment.getDecoder());
				long now = System.currentTimeMillis();
				if (now - lastFocus >= FOCUS_MS) {
					lastFocus = now;
					scanner.autoFocus(null);
				}
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public CameraManager(Activity activity) {
		this.activity = (InfoActivity) activity;
	}

	public void start() {
		// Removing the pending task first keeps a single loop when start is called twice.
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void pause() {
		handler.removeCallbacks(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}

	public void release() {
		stop();
		activity = null;
	}
}
