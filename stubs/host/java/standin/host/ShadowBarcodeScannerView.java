// Stand-in for a piece of the Android host: the camera under the QR scanner (me.dm7 BarcodeScannerView). A device's
// camera is not here, so starting the camera only makes the view the one that scans, and scan(text) hands its
// result handler the text that the camera would have read.
package standin.host;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = BarcodeScannerView.class, isInAndroidSdk = false)
public class ShadowBarcodeScannerView extends ShadowViewGroup {
    private static BarcodeScannerView scanning;

    @RealObject
    private BarcodeScannerView real;

    @Implementation
    protected void startCamera(int cameraId) {
        scanning = real;
    }

    @Implementation
    protected void stopCamera() {
        if (scanning == real) scanning = null;
    }

    /** The camera reads a QR code with this text. */
    public static void scan(String text) {
        if (scanning == null) throw new IllegalStateException("no scanner has started its camera");
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanning, "mResultHandler");
        handler.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Resetter
    public static void reset() {
        scanning = null;
    }
}
