/*
 * Stand-in for the JPEG 2000 front end that BitmapImageFactory calls (jj2000.JJ2000Frontend), outside
 * code that can't be had. It hands the decoding to the served JJ2000 decoder (edu.ucar:jj2000,
 * jj2000.j2k.*) along the chain of JJ2000's own decoder, without its display and colour-space parts,
 * and gives the picture as an ARGB Bitmap (one component: grey; three or more: red, green, blue).
 * It returns null for data that isn't JPEG 2000 (a JP2 file or a raw codestream) or that can't be
 * decoded.
 */
package jj2000;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public class JJ2000Frontend {

	public static Bitmap decode(byte[] data) {
		try {
			RandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(data));
			FileFormatReader ff = new FileFormatReader(in);
			ff.readFileFormat();
			if (ff.JP2FFUsed) {
				in.seek(ff.getFirstCodeStreamPos());
			}
			ParameterList pl = parameters();
			HeaderInfo hi = new HeaderInfo();
			HeaderDecoder hd = new HeaderDecoder(in, pl, hi);
			DecoderSpecs specs = hd.getDecoderSpecs();
			int[] depth = new int[hd.getNumComps()];
			for (int c = 0; c < depth.length; c++) {
				depth[c] = hd.getOriginalBitDepth(c);
			}
			BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, hd, pl, specs, false, hi);
			EntropyDecoder entropy = hd.createEntropyDecoder(reader, pl);
			ROIDeScaler roi = hd.createROIDeScaler(entropy, pl, specs);
			Dequantizer dequantizer = hd.createDequantizer(roi, depth, specs);
			InverseWT wavelet = InverseWT.createInstance(dequantizer, specs);
			wavelet.setImgResLevel(reader.getImgRes());
			return toBitmap(new InvCompTransf(new ImgDataConverter(wavelet, 0), specs, depth, pl));
		} catch (Throwable e) {
			// JJ2000 reports data that isn't JPEG 2000 with an Error, not an exception.
			return null;
		}
	}

	/** The defaults of JJ2000's decoder: the whole codestream, all layers and resolutions. */
	private static ParameterList parameters() {
		String[] defaults = { "rate", "-1", "nbytes", "-1", "parsing", "on", "ncb_quit", "-1", "l_quit", "-1",
				"m_quit", "-1", "poc_quit", "off", "one_tp", "off", "comp_transf", "on", "cdstr_info", "off",
				"verbose", "off", "Cverber", "on", "Cer", "on" };
		ParameterList pl = new ParameterList();
		for (int i = 0; i < defaults.length; i += 2) {
			pl.put(defaults[i], defaults[i + 1]);
		}
		return new ParameterList(pl);
	}

	/** Packs the components, tile by tile, level-shifted to 0..255, into ARGB pixels. */
	private static Bitmap toBitmap(BlkImgDataSrc img) {
		int w = img.getImgWidth(), h = img.getImgHeight();
		int[] argb = new int[w * h];
		int[] channels = img.getNumComps() >= 3 ? new int[] { 0, 1, 2 } : new int[] { 0, 0, 0 };
		Coord tiles = img.getNumTiles(null);
		DataBlkInt blk = new DataBlkInt();
		for (int ty = 0; ty < tiles.y; ty++) {
			for (int tx = 0; tx < tiles.x; tx++) {
				img.setTile(tx, ty);
				for (int k = 0; k < 3; k++) {
					int c = channels[k];
					blk.ulx = 0;
					blk.uly = 0;
					blk.w = img.getTileCompWidth(img.getTileIdx(), c);
					blk.h = img.getTileCompHeight(img.getTileIdx(), c);
					do {
						blk = (DataBlkInt) img.getInternCompData(blk, c);
					} while (blk.progressive);
					int bits = img.getNomRangeBits(c), fixed = img.getFixedPoint(c);
					int x0 = img.getCompULX(c) - img.getImgULX(), y0 = img.getCompULY(c) - img.getImgULY();
					for (int y = 0; y < blk.h; y++) {
						for (int x = 0; x < blk.w; x++) {
							int v = (blk.getDataInt()[blk.offset + y * blk.scanw + x] >> fixed) + (1 << (bits - 1));
							v = Math.max(0, Math.min((1 << bits) - 1, v));
							v = bits > 8 ? v >> (bits - 8) : v << (8 - bits);
							argb[(y0 + y) * w + x0 + x] |= 0xFF000000 | v << (16 - 8 * k);
						}
					}
				}
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}
}
