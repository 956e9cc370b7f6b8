/*
 * Posts one five-minute timeout on the main looper when built; unless cancel or close removes it
 * first, it pauses the scanner of the scan dialog found through DecoderThread.dialog, or does
 * nothing when no such dialog is shown.
 */
package decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obtatec.lol.myactivity.InfoActivity;

import app.account.HomeDialogFragment;

/**
 * Pauses the scan dialog's camera when nothing has been scanned for five minutes.
 */
public class InactivityTimer {
	/**
	 * 5 * 60 * 1000 = 300000 ms; the L suffix makes the product a long.
	 */
	private static final long INACTIVITY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final InfoActivity activity;

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			HomeDialogFragment fragment = DecoderThread.dialog(activity);
			if (fragment != null) fragment.pauseScanner();
		}
	};

	public InactivityTimer(Activity activity) {
		// Callers must pass an InfoActivity; any other Activity throws ClassCastException here.
		this.activity = (InfoActivity) activity;
		handler.postDelayed(timeout, INACTIVITY_MS);
	}

	public void cancel() {
		handler.removeCallbacks(timeout);
	}

	public void close() {
		cancel();
	}
}
