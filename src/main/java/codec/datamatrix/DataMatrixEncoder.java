/*
 * Encodes text as a Data Matrix BitMatrix. encode validates its arguments and turns the text into
 * codewords with either MinimalEncoder or HighLevelEncoder, depending on the hints. It then picks
 * a symbol size from the codeword count and shape, appends ECC200 error correction and places the
 * bits. placeDataModules frames each data region with its finder and timing lines. scaleMatrix
 * then enlarges the result by a whole-number factor and centres it in the requested size.
 */
package codec.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Dimension;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.DefaultPlacement;
import com.google.zxing.datamatrix.encoder.ErrorCorrection;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.MinimalEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.nio.charset.Charset;
import java.util.Map;

public final class DataMatrixEncoder implements Writer {
	/**
	 * The scale is the largest whole factor that fits both sides. Example: a 10 x 10 symbol at 35
	 * x 30 gives scale min(3, 3) = 3, left (35 - 30) / 2 = 2 and top 0. If either requested side
	 * is smaller than the symbol's, the scale is 1 and the output is exactly the symbol size.
	 */
	public static BitMatrix scaleMatrix(ByteMatrix matrix, int width, int height) {
		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		// Taking the max keeps each quotient below at 1 or more, so the scale is never 0.
		int outputWidth = Math.max(width, matrixWidth);
		int outputHeight = Math.max(height, matrixHeight);
		int scale = Math.min(outputWidth / matrixWidth, outputHeight / matrixHeight);
		int left = (outputWidth - matrixWidth * scale) / 2;
		int top = (outputHeight - matrixHeight * scale) / 2;
		BitMatrix output;

		if (height < matrixHeight || width < matrixWidth) {
			output = new BitMatrix(matrixWidth, matrixHeight);
			left = 0;
			top = 0;
		} else {
			output = new BitMatrix(width, height);
		}

		output.clear();

		for(int y = 0, outputY = top; y < matrixHeight; ++y, outputY += scale) {
			for(int x = 0, outputX = left; x < matrixWidth; ++x, outputX += scale) {
				if (matrix.get(x, y) == 1) {
					output.setRegion(outputX, outputY, scale, scale);
				}
			}
		}

		return output;
	}

	/**
	 * Expands the placement grid into the full matrix. Around every symbolInfo.matrixWidth data
	 * columns and symbolInfo.matrixHeight data rows it adds a solid left column and bottom row and an
	 * alternating top row and right column. With symbolWidth 16 and matrixWidth 8, each data row
	 * writes 16 + 2 * 2 = 20 modules.
	 */
	public static BitMatrix placeDataModules(DefaultPlacement placement, SymbolInfo symbolInfo, int width, int height) {
		int symbolWidth = symbolInfo.getSymbolDataWidth();
		int symbolHeight = symbolInfo.getSymbolDataHeight();
		// getSymbolWidth and getSymbolHeight must equal the data size plus two modules per region
		// in each direction for the writes below to stay in range.
		ByteMatrix matrix = new ByteMatrix(symbolInfo.getSymbolWidth(), symbolInfo.getSymbolHeight());

		// matrixY counts output rows separately from data row y, since framing rows are inserted
		// between data rows.
		int matrixY = 0;

		for(int y = 0; y < symbolHeight; ++y) {
			// Alternating row above each data region
			if (y % symbolInfo.matrixHeight == 0) {
				int matrixX = 0;
				for(int x = 0; x < symbolInfo.getSymbolWidth(); ++x) {
					// Even positions are set, so the row starts with a dark module.
					matrix.set(matrixX, matrixY, x % 2 == 0);
					++matrixX;
				}
				++matrixY;
			}

			int matrixX = 0;
			for(int x = 0; x < symbolWidth; ++x) {
				// Solid column left of each data region
				if (x % symbolInfo.matrixWidth == 0) {
					matrix.set(matrixX, matrixY, true);
					++matrixX;
				}
				matrix.set(matrixX, matrixY, placement.getBit(x, y));
				++matrixX;
				// Alternating column right of each data region
				if (x % symbolInfo.matrixWidth == symbolInfo.matrixWidth - 1) {
					// Set on even data rows, so the column alternates down the region.
					matrix.set(matrixX, matrixY, y % 2 == 0);
					++matrixX;
				}
			}
			++matrixY;

			// Solid row below each data region
			if (y % symbolInfo.matrixHeight == symbolInfo.matrixHeight - 1) {
				matrixX = 0;
				for(int x = 0; x < symbolInfo.getSymbolWidth(); ++x) {
					matrix.set(matrixX, matrixY, true);
					++matrixX;
				}
				++matrixY;
			}
		}

		return scaleMatrix(matrix, width, height);
	}

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
		return encode(contents, format, width, height, null);
	}

	/**
	 * A width or height of zero is allowed and yields the symbol at its natural size through
	 * scaleMatrix; negative sizes throw.
	 */
	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) {
		if (contents.isEmpty()) {
			throw new IllegalArgumentException("Found empty contents");
		} else if (format != BarcodeFormat.DATA_MATRIX) {
			throw new IllegalArgumentException("Can only encode DATA_MATRIX, but got " + format);
		} else if (width >= 0 && height >= 0) {
			SymbolShapeHint shape = SymbolShapeHint.FORCE_NONE;
			if (hints != null) {
				SymbolShapeHint requestedShape = (SymbolShapeHint)hints.get(EncodeHintType.DATA_MATRIX_SHAPE);
				if (requestedShape != null) {
					shape = requestedShape;
				}

				Dimension.class.cast(hints.get(EncodeHintType.MIN_SIZE));
				Dimension.class.cast(hints.get(EncodeHintType.MAX_SIZE));
			}

			String encodedString;
			// The hint value is read through toString, so either Boolean true or the string true
			// selects MinimalEncoder.
			if (hints != null
					&& hints.containsKey(EncodeHintType.DATA_MATRIX_COMPACT)
					&& Boolean.parseBoolean(hints.get(EncodeHintType.DATA_MATRIX_COMPACT).toString())) {
				boolean gs1 = hints.containsKey(EncodeHintType.GS1_FORMAT) && Boolean.parseBoolean(hints.get(EncodeHintType.GS1_FORMAT).toString());
				Charset charset = null;
				if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
					// Charset.forName throws for an unknown charset name.
					charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
				}

				encodedString = MinimalEncoder.encodeHighLevel(contents, charset, gs1 ? 29 : -1, shape);
			} else {
				boolean forceC40 = hints != null
						&& hints.containsKey(EncodeHintType.FORCE_C40)
						&& Boolean.parseBoolean(hints.get(EncodeHintType.FORCE_C40).toString());
				encodedString = HighLevelEncoder.encodeHighLevel(contents, shape, null, null, forceC40);
			}

			// The symbol size is chosen from the number of data codewords and the shape hint.
			SymbolInfo symbolInfo = SymbolInfo.lookup(encodedString.length(), shape, null, null, true);
			String codewords = ErrorCorrection.encodeECC200(encodedString, symbolInfo);
			DefaultPlacement placement = new DefaultPlacement(codewords, symbolInfo.getSymbolDataWidth(), symbolInfo.getSymbolDataHeight());
			// place() is called before placeDataModules reads modules through placement.getBit.
			placement.place();
			return placeDataModules(placement, symbolInfo, width, height);
		} else {
			throw new IllegalArgumentException("Requested dimensions can't be negative: " + width + "x" + height);
		}
	}
}
