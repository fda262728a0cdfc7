/*
 * Rotates a JPEG image by quarter turns. It decodes the bytes, copies each pixel into a new RGB
 * image at its rotated position, and encodes the result as JPEG again.
 */
package com.testin.itestin.device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageCoder {
	public static byte[] rotate(byte[] jpeg, int rotation) throws IOException {
		// Rotation 0 returns the input array itself rather than a re-encoded copy.
		if (rotation == 0) {
			return jpeg;
		}
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
		int w = src.getWidth();
		int h = src.getHeight();
		// A half turn keeps width and height, while quarter turns swap them. For example, rotation
		// 1 or 3 turns a 4x2 image into a 2x4 one.
		BufferedImage dst = rotation == 2 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = src.getRGB(x, y);
				if (rotation == 1) {
					dst.setRGB(y, w - 1 - x, rgb);
				} else if (rotation == 2) {
					dst.setRGB(w - 1 - x, h - 1 - y, rgb);
				} else {
					dst.setRGB(h - 1 - y, x, rgb);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "JPEG", out);
		return out.toByteArray();
	}
}
