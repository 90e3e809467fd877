/*
 * Replacement for the OpenJPEG encoder that SDK v1 calls: it hands the work on to
 * jai-imageio-jpeg2000 through jj2000.j2k.Jpeg2000.
 */
package org.openJpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

import jj2000.j2k.Jpeg2000;

public class OpenJPEGJavaEncoder {
	private int[] image24;
	private int depth = 24;
	private int width;
	private int height;

	/** @param image ARGB pixels, width * height of them in row order */
	public void setImage24(int[] image) {
		image24 = image;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Writes the image set before as the JP2 file jp2Path, compressed by the given ratio of its
	 * raw size. Only the JP2 file is written; bmpPath names no file here.
	 */
	public void encodeImageToJ2K(String bmpPath, String jp2Path, String ratio) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, image24, 0, width);
		Jpeg2000.writeJp2(image, jp2Path, depth / Double.parseDouble(ratio));
	}

	public void reset() {
		image24 = null;
		width = 0;
		height = 0;
	}
}
