/*
 * Builds one side-by-side image per item folder from two of its sorted source images picked by
 * index. start loops over the folders using ComposeBase's listing helpers, runs both images
 * through ResizeImage.resizeHeight and trimImg, then calls the two-image compose and write to
 * produce 000.jpg. zzzMode optionally adds a logo-free zzz.jpg. An exception during resizing or
 * trimming deletes the whole item folder and shows a dialog before moving on.
 */
package com.garnobex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

/** 商品フォルダ直下の画像を2枚合わせる */
@SuppressWarnings("restriction")
public class ComposeDoubleImg extends ComposeBase {

    /**
     * Runs with a fixed sample folder, no logo, zzzMode 0, density 0f and both indexes 0.
     */
    public static void main(String args[]) {
        ComposeDoubleImg composeDoubleImg = new ComposeDoubleImg();
        composeDoubleImg.start(null, new File("/Users/sample/Desktop/images/test"), 1000, 0, 0f, 0, 0);
    }

    /**
     * leftNum and rightNum are zero-based positions in the name-sorted image list. zzzMode 1 adds
     * the left image alone as zzz.jpg, zzzMode 2 adds the pair without a logo, and other values
     * add nothing. A missing logo only prints a message and processing continues.
     */
    public void start(File logoFile, File rootDir, int size, int zzzMode, float density, int leftNum, int rightNum) {

        BufferedImage logoBi = getLogoBi(logoFile);
        if (logoBi == null) {
            System.out.println("ロゴファイルがありません。");
        }

        List<File> itemDirList = getItemDirList(rootDir);

        for (File itemFolder : itemDirList) {
            int leftIdx = leftNum;
            int rightIdx = rightNum;
            if (!itemFolder.isDirectory()) continue;

            List<File> itemImageList = getItemImage(itemFolder);
            // Folders with fewer than two images are logged under rootDir and skipped.
            if (itemImageList.size() < 2) {
                Log.errorLog(rootDir, itemFolder.getName(), "画像枚数が足りません。");
                continue;
            }

            // Out-of-range indexes are clamped to the last image: with 3 images and leftNum 5,
            // leftIdx becomes 2.
            leftIdx = itemImageList.size() <= leftNum ? itemImageList.size() -1 : leftNum;
            rightIdx = itemImageList.size() <= rightNum ? itemImageList.size() -1 : rightNum;

            System.out.println("商品フォルダ : " + itemFolder.getPath());
            try {

                // Equal indexes only print a notice; the same image is then used for both halves.
                if (leftIdx == rightIdx) {
                    System.out.println("Same index!");
                }

                File leftFile = itemImageList.get(leftIdx);
                File rightFile = itemImageList.get(rightIdx);
                System.out.println(String.format("%d left  image:%s", leftIdx, leftFile));
                System.out.println(String.format("%d right image:%s", rightIdx, rightFile));


                BufferedImage leftImg = ImageIO.read(leftFile);
                BufferedImage rightImg = ImageIO.read(rightFile);

                // Any exception in this block deletes the entire item folder, source images
                // included. That includes a file ImageIO could not decode (left as null) and any
                // error from resizing or trimming.
                try {
                    // 両方の大きい方のサイズを取得
                    int maxSize = getMaxSize(leftImg, rightImg);
                    int width = leftImg.getWidth() > rightImg.getWidth() ? leftImg.getWidth() : rightImg.getWidth();
                    int height = leftImg.getHeight() > rightImg.getHeight() ? leftImg.getHeight() : rightImg.getHeight();
                    leftImg = ResizeImage.resizeHeight(leftImg, size);
                    rightImg = ResizeImage.resizeHeight(rightImg, size);
                    // 画像をトリム
                    leftImg = trimImg(leftImg, size);
                    // Each image is cut to a central band of width size/2 so that two bands fill
                    // the canvas width.
                    rightImg = trimImg(rightImg, size);
                } catch (Exception e) {
                    String errorMessage = "商品フォルダ : " + itemFolder.getName()
                            + "でエラーが発生しました。\n素材の枚数や画像に問題がないか確認してください。";
                    try {
                        // Deletion errors are only printed, so the folder may be partly removed.
                        recursiveDeleteFile(itemFolder);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    System.out.println("delete:" + itemFolder.getAbsolutePath());
                    // The modal dialog blocks this loop until the user closes it.
                    JOptionPane.showMessageDialog(null, errorMessage);
                    continue;
                }

                int imgWidth = leftImg.getWidth() + rightImg.getWidth();

                // 画像を合成
                BufferedImage dstBuf = compose(logoBi, leftImg , rightImg, size, size, density);

                // The pair is always written as 000.jpg in the item folder. write deletes any
                // previous one first.
                File dstFile = new File(itemFolder.getAbsolutePath() + File.separator + "000." + FORMAT_NAME);
                write(dstBuf, FORMAT_NAME, dstFile);
                System.out.println("合成         : " + dstFile.getName());

                if (zzzMode == 1) {
                    // 左の画像をサイズ調整
                    leftImg = ResizeImage.resize(ImageIO.read(leftFile), size, size);

                    BufferedImage dstOneImgBuf = compose(null, leftImg , size, density);
                    File dstOneImgFile = new File(itemFolder.getAbsolutePath() + File.separator + "zzz." + FORMAT_NAME);
                    write(dstOneImgBuf, FORMAT_NAME, dstOneImgFile);
                    System.out.println("合成         : " + dstOneImgFile.getName());
                }

                if (zzzMode == 2) {
                    // Reuses the already trimmed and resized pair, without the logo, under the
                    // same zzz.jpg name as mode 1.
                    BufferedImage dstOneImgBuf = compose(null, leftImg , rightImg, size, size, density);
                    File dstOneImgFile = new File(itemFolder.getAbsolutePath() + File.separator + "zzz." + FORMAT_NAME);
                    write(dstOneImgBuf, FORMAT_NAME, dstOneImgFile);
                    System.out.println("合成         : " + dstOneImgFile.getName());
                }

            } catch (IOException e) {
                // An IOException from reading or writing is logged under rootDir, and the loop
                // continues with the next folder.
                e.printStackTrace();
                Log.errorLog(rootDir, itemFolder.getName(), e.toString());
            }
        }
    }



    /** 2枚の画像の中で最大の数値 */
    private int getMaxSize(BufferedImage leftImg, BufferedImage rightImg) throws Exception {

        // Returns the largest of the four dimensions. For example, left 800 by 600 and right 500
        // by 900 gives 900.
        int maxSize = 0;

        int leftImgHeight = leftImg.getHeight();
        int leftImgWidth  = leftImg.getWidth();
        if (leftImgWidth > leftImgHeight) leftImgHeight = leftImgWidth;

        int rightImgHeight = rightImg.getHeight();
        int rightImgWidth  = rightImg.getWidth();

        if (rightImgHeight > leftImgHeight) leftImgHeight = rightImgHeight;
        if (rightImgWidth > leftImgHeight) leftImgHeight = rightImgWidth;

        return leftImgHeight;
    }


    /**
     * 画像中央をトリミングする
     */
    public BufferedImage trimImg(BufferedImage img, int size) {

        // Keeps a band of width size/2 centred horizontally at full height. For example, with size
        // 1000 and an image 1400 wide, x = 700 - 250 = 450, so the band covers 450 to 950.
        int x = 0;
        int imgWidth = size / 4;
        int widthCenter = img.getWidth() / 2;

        x = widthCenter - imgWidth;
        imgWidth = size / 2;

        // For widths below size/2, x would be negative, so the whole image width is kept instead.
        // For any width of at least size/2, the band stays inside the image.
        if (x < 0) {
            x = 0;
            imgWidth = img.getWidth();
        }
        img = img.getSubimage(x, 0, imgWidth, img.getHeight());

        return img;
    }


    /**
     * Places the left image so its right edge meets the centre when it is narrower than half the
     * width, and starts the right image at the centre. For example, with width 1000 and a left
     * image 400 wide, the left image spans 100 to 500 and the right one starts at 500. Anything
     * taller than height or past the right edge is clipped. The logo is drawn last.
     */
    public BufferedImage compose(BufferedImage logoImg, BufferedImage leftImg, BufferedImage rightImg,
            int width, int height, float density) throws IOException {

        BufferedImage sizedLeftImg = leftImg;
        BufferedImage sizedRightImg = rightImg;
        // Same brightness scaling as ComposeBase.compose, applied to each image separately.
        if (density != 1f) {
            sizedLeftImg = new BufferedImage(leftImg.getWidth(), leftImg.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            RescaleOp rop = new RescaleOp(density, 0.0f, null);
            rop.filter(leftImg, sizedLeftImg);
            sizedRightImg = new BufferedImage(rightImg.getWidth(), rightImg.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            RescaleOp rup = new RescaleOp(density, 0.0f, null);
            rup.filter(rightImg, sizedRightImg);
        }

        BufferedImage dstBuf = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D dc = dstBuf.createGraphics();
        // 背景
        dc.setColor(Color.white);
        dc.fillRect(0, 0, width, height);

        // 左の画像を描画
        int x = 0;
        // 左画像が半分の幅より狭い場合は中央寄りに配置
        if (sizedLeftImg.getWidth() < width / 2) {
            x = width / 2 - sizedLeftImg.getWidth();
        }
        dc.drawImage(sizedLeftImg, x, 0, null);
        // 右の画像を描画
        x = width / 2;
        dc.drawImage(sizedRightImg, x, 0, null);
        // ロゴ画像を左上に合成
        dc.drawImage(logoImg, 0, 0, null);
        //線のアンチエイリアス有効化
        dc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        dc.setStroke(new BasicStroke(4));
        return dstBuf;
    }


    /**
     * Deletes children before their parent so the directory is empty when its own delete runs.
     * Results of delete are ignored.
     */
    private static void recursiveDeleteFile(final File file) throws Exception {
        // 存在しない場合は処理終了
        if (!file.exists()) {
            return;
        }
        // 対象がディレクトリの場合は再帰処理
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                recursiveDeleteFile(child);
            }
        }
        // 対象がファイルもしくは配下が空のディレクトリの場合は削除する
        file.delete();
    }
}
