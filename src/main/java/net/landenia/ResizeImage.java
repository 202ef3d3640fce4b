/*
 * Scales an image to a given height or width while keeping its aspect ratio. Both methods use the
 * imagescaling library's ResampleOp with a Lanczos3 filter and a very sharp unsharp mask. Each
 * method returns the input untouched when it has a zero dimension or already has the target size.
 */
package net.landenia;

import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleFilters;
import com.mortennobel.imagescaling.ResampleOp;

import java.awt.image.BufferedImage;

/**
 * 画像のリサイズ
 *
 */
public class ResizeImage {
    /**
     * BufferedImageの高さ調整<br>
     * リサンプリングしたBufferedImageを取得する
     *
     * @param bufferedImage BufferedImage
     * @param newHeight 新しい画像の高さ
     * @return BufferedImage
     */
    public static BufferedImage resizeHeight(BufferedImage bufferedImage, int newHeight) {

        int originalWidth = bufferedImage.getWidth();
        int originalHeight = bufferedImage.getHeight();
        // In this case the same instance is returned rather than a new image.
        if (originalWidth == 0 || originalHeight == 0 || originalHeight == newHeight) {
            return bufferedImage;
        }
        double aspect = (double)originalWidth / (double)originalHeight;

        // ------------------------
        // 新しいサイズを計算する
        // ------------------------
        int nW = (int) Math.round(newHeight * aspect);

        // 高さリサイズの処理
        ResampleOp rO = new ResampleOp(nW, newHeight);
        // 適用するフィルタタイプを変更
        rO.setFilter(ResampleFilters.getLanczos3Filter());
        // シャープネスのあてかた
        rO.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.VerySharp);

        // Passing null as the destination lets the op allocate a new image of nW x newHeight.
        return rO.filter(bufferedImage, null);
    }

    /**
     * BufferedImageの幅調整<br>
     * リサンプリングしたBufferedImageを取得する
     *
     * @param bufferedImage BufferedImage
     * @param newWidth 新しい画像の幅
     * @return BufferedImage
     */
    public static BufferedImage resizeWidth(BufferedImage bufferedImage, int newWidth) {

        int originalWidth = bufferedImage.getWidth();
        int originalHeight = bufferedImage.getHeight();
        // In this case the same instance is returned, as in resizeHeight.
        if (originalWidth == 0 || originalHeight == 0 || originalWidth == newWidth) {
            return bufferedImage;
        }
        double aspect = (double)originalWidth / (double)originalHeight;

        // ------------------------
        // 新しいサイズを計算する
        // ------------------------
        int nH = (int) Math.round(newWidth / aspect);

        // 幅リサイズの処理
        ResampleOp rO = new ResampleOp(newWidth, nH);
        // 適用するフィルタタイプを変更
        rO.setFilter(ResampleFilters.getLanczos3Filter());
        // シャープネスのあてかた
        rO.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.VerySharp);

        // The result is a new image of newWidth x nH.
        return rO.filter(bufferedImage, null);
    }
}
