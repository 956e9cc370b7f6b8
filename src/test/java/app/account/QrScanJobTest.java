/*
 * Tests scanning a course QR code on the exchange page with a camera supplied by Robolectric.
 * frameWith draws a real QR code into a white NV21 preview buffer of the camera's preview size.
 * The test opens the scan view and fires its surface callbacks so the scanner opens the camera. It
 * then reads that camera through reflection and feeds the frame to its preview callback until the
 * course video shows.
 */
package app.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obtatec.lol.AppRun;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;

import camera.DialogInfo;

/** The QR scan: the camera's preview frame with a course code decodes and the course plays. */
public class QrScanJobTest extends AppRun {

    /** A preview frame (NV21) of the camera's size with code drawn in its middle, on white. */
    static byte[] frameWith(String code, int width, int height) throws Exception {
        // The code is drawn at 160 by 160 pixels, so the preview must be at least that size in
        // each direction, or left and top turn negative.
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 160, 160);
        // NV21 stores a full-size luminance plane followed by a half-size interleaved chroma
        // plane. A 640x480 frame therefore needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0xFF makes the luminance plane white. Only that plane, which fills the first
        // width*height bytes, receives the code's dark modules below.
        java.util.Arrays.fill(frame, (byte) 0xFF);
        // This centres the code. For a 640-wide frame and a 160-wide code, left = (640-160)/2 =
        // 240.
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                // Dark modules become 0 at row top+y and column left+x, addressed row by row with
                // a stride of width bytes.
                if (qr.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }

    @Test
    public void aScannedCourseCodePlaysTheCourse() throws Exception {
        // Registering camera 0 gives the scanner a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        InfoActivity info = startApp();
        AccountJobsTest.logIn(info, "amy", "amy123");
        click(info, "Exchange");
        await(() -> info.findViewById(R.id.cameraScanLayout) != null);
        click(info, info.getString(R.string.scan));
        await(() -> info.findViewById(R.id.qrView) != null && info.findViewById(R.id.qrView).isShown());
        SurfaceView surface = info.findViewById(R.id.qrView);
        SurfaceHolder holder = surface.getHolder();
        // surfaceCreated is called by hand for a copy of each registered callback, so the scanner
        // sees a ready surface and can start the camera.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        HomeDialogFragment dialog = (HomeDialogFragment) info.getSupportFragmentManager().findFragmentById(R.id.dialogFragmentLayout);
        await(() -> dialog.getScanner() != null && dialog.getScanner().isOpen() && dialog.getDecoder() != null);
        // The scanner's private camera field is read through reflection to get its preview size
        // and to drive its preview callback.
        Field field = DialogInfo.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(dialog.getScanner());
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frameWith("http://127.0.0.1:18080/?t=0f8fad5b-d9cb-469f-a165-70867728950e", size.width, size.height);
        // The frame is sent again on every poll until the video shows, so the test does not rest
        // on which delivered frame the decoder takes.
        await(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return info.isVideoShowing();
        });
        assertTrue(info.isVideoShowing());
    }
}
