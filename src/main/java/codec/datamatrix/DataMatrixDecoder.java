/*
 * Decodes a Data Matrix symbol from a binarized image into a ZXing Result. With the PURE_BARCODE
 * hint, it skips detection and samples the whole image as an unrotated grid, measuring the module
 * size from the top-left black run. Otherwise, Detector locates the symbol and supplies its corner
 * points. Either way, the same Decoder instance turns the module grid into text. The result then
 * gets byte segments and EC level when present, plus the errors-corrected count and a symbology
 * identifier.
 */
package codec.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixDecoder implements Reader {
   /**
    * A shared zero-length array is given as the result points when a pure barcode is sampled,
    * since no corners are located.
    */
   public static final ResultPoint[] NO_SEGMENTS = new ResultPoint[0];
   public final Decoder decoder = new Decoder();

   @Override
   public Result decode(BinaryBitmap image) throws ChecksumException, FormatException, NotFoundException {
      return decode(image, null);
   }

   @Override
   public Result decode(BinaryBitmap image, Map hints) throws ChecksumException, FormatException, NotFoundException {
      DecoderResult decoderResult;
      ResultPoint[] points;
      // Only the presence of the hint is checked; its value is ignored.
      if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         BitMatrix bits = sampleGrid(image.getBlackMatrix());
         decoderResult = this.decoder.decode(bits);
         points = NO_SEGMENTS;
      } else {
         DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
         decoderResult = this.decoder.decode(detectorResult.getBits());
         points = detectorResult.getPoints();
      }

      Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.DATA_MATRIX);
      List byteSegments = decoderResult.getByteSegments();
      if (byteSegments != null) {
         result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
      }

      String ecLevel = decoderResult.getECLevel();
      if (ecLevel != null) {
         result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
      }

      result.putMetadata(ResultMetadataType.ERRORS_CORRECTED, decoderResult.getErrorsCorrected());
      // The identifier is "]d" followed by the symbology modifier; a value of 2 gives "]d2".
      result.putMetadata(ResultMetadataType.SYMBOLOGY_IDENTIFIER, "]d" + decoderResult.getSymbologyModifier());
      return result;
   }

   @Override
   public void reset() {
   }

   /**
    * Requires the symbol to fill the image from its first to its last black pixel, with no
    * rotation. Example: black spanning x 10 to 49 with module size 4 gives (49 - 10 + 1) / 4 = 10
    * columns; integer division drops a partial module.
    */
   public static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {
      int[] topLeft = image.getTopLeftOnBit();
      int[] bottomRight = image.getBottomRightOnBit();
      // Both corners are null when the image has no black pixel.
      if (topLeft != null && bottomRight != null) {
         int moduleSize = moduleSize(topLeft, image);
         int top = topLeft[1];
         int bottom = bottomRight[1];
         int left = topLeft[0];
         int right = bottomRight[0];
         int matrixWidth = (right - left + 1) / moduleSize;
         int matrixHeight = (bottom - top + 1) / moduleSize;
         if (matrixWidth > 0 && matrixHeight > 0) {
            // Sample from the middle of each module
            int nudge = moduleSize / 2;
            top += nudge;
            left += nudge;
            BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);

            for(int y = 0; y < matrixHeight; ++y) {
               // With module size 4, the nudge is 2, so rows are sampled at top + 2, top + 6 and
               // so on.
               int iOffset = top + y * moduleSize;

               for(int x = 0; x < matrixWidth; ++x) {
                  if (image.get(left + x * moduleSize, iOffset)) {
                     bits.set(x, y);
                  }
               }
            }

            return bits;
         } else {
            // A grid narrower or shorter than one module means no symbol was found.
            throw NotFoundException.getNotFoundInstance();
         }
      } else {
         throw NotFoundException.getNotFoundInstance();
      }
   }

   /**
    * The module size is the length of the run along row leftTopBlack[1], starting at
    * leftTopBlack[0], over which image.get holds. A run that reaches the right edge, or an empty
    * run, throws NotFoundException.
    */
   public static int moduleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
      int width = image.getWidth();
      int x = leftTopBlack[0];
      int y = leftTopBlack[1];

      while(x < width && image.get(x, y)) {
         ++x;
      }

      if (x == width) {
         throw NotFoundException.getNotFoundInstance();
      } else {
         // Example: a run starting at x 10 that stops at x 14 gives size 4.
         int moduleSize = x - leftTopBlack[0];
         if (moduleSize == 0) {
            throw NotFoundException.getNotFoundInstance();
         } else {
            return moduleSize;
         }
      }
   }
}
