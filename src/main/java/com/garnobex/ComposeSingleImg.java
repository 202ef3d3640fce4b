/*
 * Turns every source image in each item folder into a square JPEG of allSideSize. Each image goes
 * through ResizeImage.resize and ComposeBase.compose, and is then written over the source or as a
 * numbered file counting up from startNo. The logo goes on every image when isLogo is set,
 * otherwise only on the one numbered 0. zzzMode 1 also writes a logo-free zzz.jpg from the first
 * image. An unreadable image shows a dialog and ends the whole program.
 */
package com.garnobex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * 画像を縦横比ロックで指定サイズにリサイズする
 *
 */
@SuppressWarnings("restriction")
public class ComposeSingleImg extends ComposeBase {

    /**
     * Runs with a fixed sample folder, no logo and density 0f.
     */
    public static void main(String args[]) {
        ComposeSingleImg composeSingle = new ComposeSingleImg();
        composeSingle.start(null, new File("D:\\desc\\開発\\004\\ブランドフォルダ2"),
                1000, false, 0, 0, true, 0f);
    }

    public void start(File logoFile, File rootDir, int allSideSize, boolean isOverWrite,
            int startNo, int zzzMode, boolean isLogo, float density) {

        BufferedImage logoBi = getLogoBi(logoFile);
        if (logoBi == null) {
            System.out.println("ロゴファイルがありません。");
        }

        List<File> itemDirList = getItemDirList(rootDir);

        for (File itemFolder : itemDirList) {
            // カウント
            int fileNo = startNo;

            if (!itemFolder.isDirectory()) continue;

            List<File> itemImageList = getItemImage(itemFolder);

            System.out.println("商品フォルダ : " + itemFolder.getPath());
            try {
                for (File itemImgFile : itemImageList) {

                    BufferedImage img = ImageIO.read(itemImgFile);
                    // ImageIO.read gives null when no reader matches. System.exit then stops the
                    // JVM, so no later image or folder is processed.
                    if (img == null) {
                        String errorMessage = itemImgFile.getAbsolutePath()+ "は無効なファイル形式です。jpgかpngに変換してください。";
                        JOptionPane.showMessageDialog(new JFrame(), errorMessage);
                        System.exit(1);
                    }
                    //                  変更後サイズを取得する
                    int afterHeightSize = allSideSize;
                    int afterWidthSize = img.getHeight();
                    if (img.getWidth() > img.getHeight()) {
                        afterWidthSize = img.getWidth();
                    }

                    // Both target dimensions passed to ResizeImage.resize are allSideSize. compose
                    // then positions the result from its own width and height.
                    img = ResizeImage.resize(img, afterHeightSize, afterHeightSize);

                    System.out.println("getWidth         : " + img.getWidth());
                    System.out.println("getHeight        : " + img.getHeight());


                    BufferedImage logoImg = null;
                    // ロゴ設定が有効、または連番が0の場合
                    if (isLogo || fileNo == 0) {
                        logoImg = logoBi;
                    }
                    //                  画像を合成
                    BufferedImage dstBuf = null;
                    try {
                        dstBuf = compose(logoImg, img, allSideSize, density);
                    } catch (Exception e) {
                        System.out.println(e);
                        // A failed compose skips the image without writing, and continue also
                        // skips fileNo++. The next image therefore reuses the same number.
                        continue;
                    }

                    System.out.println("getWidth         : " + dstBuf.getWidth());
                    System.out.println("getHeight        : " + dstBuf.getHeight());

                    File dstFile = null;
                    // Overwrite mode writes JPEG data to the original path, so a .png source keeps
                    // its name but holds JPEG bytes. Such files are not excluded by isOutput on
                    // later runs.
                    if (isOverWrite) {
                        dstFile = itemImgFile;
                    } else {
                        // Example: fileNo 7 gives "007.jpg" and 1234 gives "1234.jpg". Both names
                        // are recognised by isOutput and skipped as inputs later.
                        String outFileNo = String.format("%1$03d", fileNo);
                        String outFileName = outFileNo + "." + FORMAT_NAME;
                        dstFile = new File(itemFolder.getAbsolutePath() + File.separator + outFileName);
                    }
                    write(dstBuf, FORMAT_NAME, dstFile);
                    System.out.println("合成         : " + itemImgFile.getName() + " -> " + dstFile.getName());

                    // Only the first image of each folder, where fileNo still equals startNo,
                    // produces zzz.jpg. It reuses the already resized image, without the logo.
                    if (zzzMode == 1 && startNo == fileNo) {
                        File dstOneImgFile = new File(itemFolder.getAbsolutePath() + File.separator + "zzz." + FORMAT_NAME);
                        BufferedImage dstOneImgBuf = compose(null, img, allSideSize, density);
                        System.out.println("getWidth         : " + dstOneImgBuf.getWidth());
                        System.out.println("getHeight        : " + dstOneImgBuf.getHeight());
                        write(dstOneImgBuf, FORMAT_NAME, dstOneImgFile);
                    }
                    fileNo++;
                }
            } catch (IOException e) {
                // An IOException abandons the rest of this folder's images. It is logged under
                // rootDir, and the next folder is still processed.
                e.printStackTrace();
                Log.errorLog(rootDir, itemFolder.getName(), e.toString());
            }
        }
    }

}
