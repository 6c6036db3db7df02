/*
 * Encodes a tel: URI as a 200 by 200 QR Code with QRCodeWriter and turns its modules into pixels
 * with toImage. It then checks that QRCodeReader reads the same text back two ways: by locating
 * the symbol, and with the pure-barcode hint. A second test checks that empty contents are
 * refused.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

import org.junit.Test;

public class QRCodeRoundTripTest {

    /**
     * Builds a row-major ARGB array at index y * width + x, so a 200 by 200 matrix gives 40000
     * pixels. Set modules become opaque black and the rest opaque white, and the hybrid binarizer
     * thresholds them back to the same bits.
     */
    public static BinaryBitmap toImage(BitMatrix matrix) {
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
    }

    @Test
    public void encodedTextDecodesBackBothWays() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("tel:+8613800138000", BarcodeFormat.QR_CODE, 200, 200);
        QRCodeReader reader = new QRCodeReader();

        Result detected = reader.decode(toImage(matrix));
        assertEquals("tel:+8613800138000", detected.getText());

        // PURE_BARCODE tells the reader the image holds nothing but the upright symbol. The
        // symbology identifier is checked only on this second result.
        Result pure = reader.decode(toImage(matrix), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("tel:+8613800138000", pure.getText());
        assertEquals("]Q1", pure.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));
    }

    @Test
    public void emptyTextIsRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new QRCodeWriter().encode("", BarcodeFormat.QR_CODE, 200, 200));
        assertEquals("Found empty contents", e.getMessage());
    }
}
