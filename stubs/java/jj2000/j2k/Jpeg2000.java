/*
 * Replacement for the JPEG 2000 encoder that SDK v2 calls: it reads the binary PGM input itself
 * and hands the encoding on to jai-imageio-jpeg2000.
 */
package jj2000.j2k;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.FileImageOutputStream;

public class Jpeg2000 {
	private static final Jpeg2000 INSTANCE = new Jpeg2000();

	public static Jpeg2000 getInstance() {
		return INSTANCE;
	}

	/**
	 * Encodes the binary PGM file pgmPath (P5, 8 bits a pixel) as a JP2 file of bitsPerPixel bits a
	 * pixel.
	 */
	public void compress(String pgmPath, String jp2Path, float bitsPerPixel) throws IOException {
		byte[] pgm = Files.readAllBytes(new File(pgmPath).toPath());
		// the header: magic, width, height and maxval apart by white space, then one white space
		String[] header = new String[4];
		int at = 0;
		for (int field = 0; field < 4; field++) {
			while (at < pgm.length && Character.isWhitespace(pgm[at]))
				at++;
			int start = at;
			while (at < pgm.length && !Character.isWhitespace(pgm[at]))
				at++;
			header[field] = new String(pgm, start, at - start, "US-ASCII");
		}
		at++;
		int width = Integer.parseInt(header[1]), height = Integer.parseInt(header[2]);
		if (!"P5".equals(header[0]) || !"255".equals(header[3]) || pgm.length < at + width * height)
			throw new IOException("not an 8 bit binary PGM file: " + pgmPath);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, width, height, Arrays.copyOfRange(pgm, at, at + width * height));
		writeJp2(image, jp2Path, bitsPerPixel);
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
