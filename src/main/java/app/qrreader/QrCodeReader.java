package app.qrreader;

import barcode.common.BitMatrix;
import barcode.common.DecoderResult;
import barcode.common.DetectorResult;
import barcode.core.BarcodeFormat;
import barcode.core.BinaryBitmap;
import barcode.core.DecodeHintType;
import barcode.core.FormatException;
import barcode.core.NotFoundException;
import barcode.core.Reader;
import barcode.core.Result;
import barcode.core.ResultMetadataType;
import barcode.core.ResultPoint;
import barcode.finder.Detector;
import barcode.qrcode.decoder.Decoder;

import java.util.List;
import java.util.Map;

/**
 * Extrait des informations textuelles d'un QR code
 */
public class QrCodeReader implements Reader {

	private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
	private final Decoder decoder = new Decoder();

	public QrCodeReader() {
	}

	/**
	 * Décode les informations codée dans le QR code référencé par l'objet passé
	 *
	 * @param image     objet binaire contenant le QR code en noir et blanc
	 * @param hints     mapping de DecodeHintType ou indices supplémentaires
	 * @throws NotFoundException si le qr code n'a pas pu être trouvée
	 * @throws FormatException si le qr code n'a pas pu être décodée
	 */
	@Override
	public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws FormatException, NotFoundException {
		DecoderResult decoderResult;
		ResultPoint[] points;

		// Only the presence of PURE_BARCODE matters, not its value. The pure path samples the
		// whole bitmap as one symbol and reports no corner points.
		if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
			BitMatrix bits = extractPureBits(image.getBlackMatrix());
			decoderResult = decoder.decode(bits, hints);
			points = NO_POINTS;
		} else {
			DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect(hints);
			decoderResult = decoder.decode(detectorResult.getBits(), hints);
			points = detectorResult.getPoints();
		}

		// The extra decoder object receives the same points as the result, which is the empty
		// array in pure mode.
		if (decoderResult.getOther() instanceof r5.i_2) {
			((r5.i_2) decoderResult.getOther()).a(points);
		}

		Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
				BarcodeFormat.QR_CODE);

		// Metadata is added only when the decoder supplied it, so a missing key means the decoder
		// had no value.
		List<byte[]> byteSegments = decoderResult.getByteSegments();
		if (byteSegments != null) {
			result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
		}
		String ecLevel = decoderResult.getECLevel();
		if (ecLevel != null) {
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
		}
		// Sequence number and parity are always stored together, and only for structured-append
		// symbols.
		if (decoderResult.isStructuredAppend()) {
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
					decoderResult.getStructuredAppendSequenceNumber());
			result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
					decoderResult.getStructuredAppendParity());
		}

		return result;
	}

	@Override
	public void reset() {
		// nothing to do
	}

	/**
	 * Lit un QR code « pur » directement dans la matrice : le carré est délimité par le
	 * premier et le dernier pixel noir, puis chaque module est échantillonné en son centre.
	 *
	 * @param image objet binaire contenant le QR code en noir et blanc
	 * @return matrice de bits du QR code, un bit par module
	 * @throws NotFoundException si aucun QR code carré n'est trouvé
	 */
	private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

		int[] leftTopBlack = image.getTopLeftOnBit();
		int[] rightBottomBlack = image.getBottomRightOnBit();
		if (leftTopBlack == null || rightBottomBlack == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		float moduleSize = computeModuleSize(leftTopBlack, image);

		int top = leftTopBlack[1];
		int bottom = rightBottomBlack[1];
		int left = leftTopBlack[0];
		int right = rightBottomBlack[0];

		if (left >= right || top >= bottom) {
			throw NotFoundException.getNotFoundInstance();
		}

		// The height wins. For example, top 10, bottom 110 and left 20 give right 120, and
		// decoding stops if that lies outside the image.
		if (bottom - top != right - left) {
			// Not a square: trust the height and derive the right edge from it
			right = left + (bottom - top);
			if (right >= image.getWidth()) {
				throw NotFoundException.getNotFoundInstance();
			}
		}

		// The pixel span counts both edge pixels. For example, 101 px at 4.0 px per module rounds
		// 25.25 down to 25 modules.
		int matrixWidth = Math.round((right - left + 1) / moduleSize);
		int matrixHeight = Math.round((bottom - top + 1) / moduleSize);
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		if (matrixHeight != matrixWidth) {
			// Only possibly decode square regions
			throw NotFoundException.getNotFoundInstance();
		}

		// Sample each module at its centre by shifting the start by half a module
		int nudge = (int)(moduleSize / 2.0f);
		// For example, a module size of 4.0 gives a nudge of 2 px.
		top += nudge;
		left += nudge;

		// Pull back if the last sampled module would fall past the last black pixel
		int extraX = (int)(moduleSize * (matrixWidth - 1)) + left - right;
		if (extraX > 0) {
			// The grid may be pulled back by at most the half-module nudge. Any more and it would
			// not fit the symbol.
			if (extraX > nudge) {
				throw NotFoundException.getNotFoundInstance();
			}
			left -= extraX;
		}
		int extraY = (int)(moduleSize * (matrixHeight - 1)) + top - bottom;
		if (extraY > 0) {
			if (extraY > nudge) {
				throw NotFoundException.getNotFoundInstance();
			}
			top -= extraY;
		}

		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			// Offsets are truncated per module, so rounding errors do not build up across the row.
			int iOffset = top + (int) (y * moduleSize);
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + (int) (x * moduleSize), iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Module size is the diagonal width of the top-left finder pattern divided by 7. For example,
	 * 28 px gives 4.0.
	 */
	private static float computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
		int height = image.getHeight();
		int width = image.getWidth();
		int originX = leftTopBlack[0];
		int originY = leftTopBlack[1];

		// Walk diagonally from the top-left black pixel across the finder pattern
		boolean inBlack = true;
		int transitions = 0;
		int x;
		int y;
		// Starting on black, the fifth colour change is the first white pixel past the finder. At
		// that point x minus originX is the finder's width.
		for (x = originX, y = originY; x < width && y < height; x++, y++) {
			if (inBlack != image.get(x, y)) {
				if (++transitions == 5) {
					break;
				}
				inBlack = !inBlack;
			}
		}
		// Reaching an edge before the fifth change means no finder pattern was found.
		if (x == width || y == height) {
			throw NotFoundException.getNotFoundInstance();
		}
		// The finder pattern is 7 modules wide
		return (x - leftTopBlack[0]) / 7.0f;
	}
}
