package decoding;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.io.ByteArrayOutputStream;

import app.account.HomeDialogFragment;
import camera.DialogInfo;

/**
 * Decodes camera preview frames of the QR scan dialog with zxing on its own thread. A frame with
 * a QR code is handed to HomeDialogFragment.onScanResult on the main thread, with the text under
 * "result" and a PNG of the code (its longer side at most maxThumbnail px) under "barcode_bitmap".
 */
public class DecoderThread extends Handler {
	private final InfoActivity activity;
	private final int maxThumbnail;
	private final QRCodeReader reader = new QRCodeReader();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean done = false;

	public DecoderThread(InfoActivity activity, DialogInfo scanner, int maxThumbnail) {
		super(startLooper());
		this.activity = activity;
		this.maxThumbnail = maxThumbnail;
	}

	private static Looper startLooper() {
		HandlerThread thread = new HandlerThread("QrDecoder");
		thread.start();
		return thread.getLooper();
	}

	/** Stops decoding; frames still queued are dropped. */
	public void quit() {
		done = true;
		removeCallbacksAndMessages(null);
		getLooper().quit();
	}

	@Override
	public void handleMessage(Message msg) {
		if (done || msg.what != DialogInfo.MSG_PREVIEW_FRAME) return;
		final Bundle bundle = decode((byte[]) msg.obj, msg.arg1, msg.arg2);
		if (bundle == null) return;
		done = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				HomeDialogFragment fragment = dialog(activity);
				if (fragment != null) fragment.onScanResult(bundle);
			}
		});
	}

	/**
	 * The preview is landscape while the dialog is portrait, so the luminance plane is turned a
	 * quarter clockwise before the dialog's scan square is cut from it.
	 */
	private Bundle decode(byte[] data, int width, int height) {
		byte[] rotated = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotated[x * height + height - y - 1] = data[y * width + x];
			}
		}
		HomeDialogFragment fragment = dialog(activity);
		Rect rect = fragment == null ? null : fragment.getFramingRect();
		if (rect == null || rect.isEmpty() || rect.right > height || rect.bottom > width) {
			rect = new Rect(0, 0, height, width);
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width,
				rect.left, rect.top, rect.width(), rect.height(), false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Bundle bundle = new Bundle();
			bundle.putString("result", result.getText());
			bundle.putByteArray("barcode_bitmap", thumbnail(source));
			return bundle;
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private byte[] thumbnail(PlanarYUVLuminanceSource source) {
		int[] pixels = source.renderThumbnail();
		Bitmap bitmap = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(),
				Bitmap.Config.ARGB_8888);
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > maxThumbnail) {
			float scale = (float) maxThumbnail / longer;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** The scan dialog shown in the activity's dialog layout, or null. */
	static HomeDialogFragment dialog(InfoActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.dialogFragmentLayout);
		return fragment instanceof HomeDialogFragment ? (HomeDialogFragment) fragment : null;
	}
}
