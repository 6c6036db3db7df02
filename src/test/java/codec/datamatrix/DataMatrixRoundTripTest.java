/*
 * Encodes a short text as a 150 by 150 Data Matrix, renders it with the QR test's toImage helper,
 * and checks that the decoder reads back the same text both without hints and with the
 * PURE_BARCODE hint.
 */
package codec.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

import org.junit.Test;

import qrcode.QRCodeRoundTripTest;

public class DataMatrixRoundTripTest {

    @Test
    public void encodedTextDecodesBack() throws Exception {
        BitMatrix matrix = new DataMatrixEncoder().encode("ICCID 8986001234", BarcodeFormat.DATA_MATRIX, 150, 150);
        DataMatrixDecoder decoder = new DataMatrixDecoder();

        assertEquals("ICCID 8986001234", decoder.decode(QRCodeRoundTripTest.toImage(matrix)).getText());
        assertEquals("ICCID 8986001234", decoder.decode(QRCodeRoundTripTest.toImage(matrix),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }
}
