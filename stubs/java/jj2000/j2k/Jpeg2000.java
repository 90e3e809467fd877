/*
 * Replacement for the JPEG 2000 encoder that SDK v2 calls: it hands the work on to
 * jai-imageio-jpeg2000 (and jai-imageio-core's PNM reader for the PGM input).
 */
package jj2000.j2k;

import com.github.jaiimageio.impl.plugins.pnm.PNMImageReader;
import com.github.jaiimageio.impl.plugins.pnm.PNMImageReaderSpi;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

public class Jpeg2000 {
	private static final Jpeg2000 INSTANCE = new Jpeg2000();

	public static Jpeg2000 getInstance() {
		return INSTANCE;
	}

	/**
	 * Encodes the PGM file pgmPath as a JP2 file of bitsPerPixel bits a pixel.
	 */
	public void compress(String pgmPath, String jp2Path, float bitsPerPixel) throws IOException {
		PNMImageReader reader = new PNMImageReader(new PNMImageReaderSpi());
		try (ImageInputStream in = new FileImageInputStream(new File(pgmPath))) {
			reader.setInput(in);
			writeJp2(reader.read(0), jp2Path, bitsPerPixel);
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Writes image as a lossy JP2 file at the given rate in bits a pixel.
	 */
	public static void writeJp2(RenderedImage image, String jp2Path, double bitsPerPixel) throws IOException {
		J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
		J2KImageWriteParam param = new J2KImageWriteParam();
		param.setLossless(false);
		param.setFilter(J2KImageWriteParam.FILTER_97);
		param.setEncodingRate(bitsPerPixel);
		File file = new File(jp2Path);
		file.delete();
		try (ImageOutputStream out = new FileImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
	}
}
