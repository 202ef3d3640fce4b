/*
 * Scales BufferedImages with a Lanczos3 resampling filter and a very sharp unsharp mask, keeping
 * the aspect ratio. resizeHeight scales to a fixed height, and resize fits the image inside a
 * width-by-height box.
 */
package com.garnobex;

import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.image.BufferedImage;

public class ResizeImage {

	/**
	 * 高さ指定リサイズ（アスペクト比を保持）
	 *
	 * @return リサイズ後BufferedImage
	 *
	 * @param height リサイズする高さ
	 */
	public static BufferedImage resizeHeight(BufferedImage src, int height) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		//サイズが0もしくは同じサイズの場合は変換なし
		if (srcW == 0 || srcH == 0 || srcH == height) {
			return src;
		}
		int dstH = height;
		double srcRatio = (double) srcW / (double) srcH;
		// Width follows the ratio: 1200x800 scaled to height 600 gives round(1.5*600)=900.
		int dstW = (int) Math.round(srcRatio * dstH);
		ResampleOp resampleOp = new ResampleOp(dstW, dstH);
		resampleOp.setFilter(ResampleFilters.getLanczos3Filter());
		resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.VerySharp);

		// A null destination makes the filter create a new image.
		return resampleOp.filter(src, null);

	}

	/** 指定したサイズに収まるようにイメージのサイズを変換します。 */
	public static BufferedImage resize(BufferedImage src, int width, int height) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		//サイズが0もしくは同じサイズの場合は変換なし
		if (srcW == 0 || srcH == 0 || (srcW == width && srcH == height)) {
			return src;
		}
		int dstW, dstH;
		double srcRatio = (double) srcW / (double) srcH;
		// Compares aspect ratios to pick the limiting side. For 4000x3000 into 1000x1000, 1.33 >
		// 1.0, so the width becomes 1000 and the height round(1000/1.333)=750, leaving the result
		// smaller than the box in one dimension.
		if (srcRatio > (double) width / (double) height) {
			//変換元の画像がより横長の場合
			dstW = width;
			dstH = (int) Math.round(dstW / srcRatio);
		} else {
			//変換元の画像がより縦長の場合
			dstH = height;
			dstW = (int) Math.round(srcRatio * dstH);
		}
		ResampleOp resampleOp = new ResampleOp(dstW, dstH);
		resampleOp.setFilter(ResampleFilters.getLanczos3Filter());
		resampleOp.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.VerySharp);

		return resampleOp.filter(src, null);
	}

}
