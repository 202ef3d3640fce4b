/*
 * Shared helpers for batch product-image composition. getItemDirList finds item folders under a
 * root. getItemImage lists each folder's source images sorted by name, and compose draws one image
 * on a square white canvas with an optional logo at the top-left. write saves the result to disk.
 * Subclasses call these in that order per folder. The skip rules in getItemImage keep numbered
 * outputs such as 000.jpg and the zzz.jpg files from being read back as inputs on a later run.
 */
package com.garnobex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 画像合成の共通処理クラス
 */
@SuppressWarnings("restriction")
public class ComposeBase {

    /** 出力するファイルの拡張子 */
    protected static final String FORMAT_NAME = "jpg";

    /** 画像読み込み時に認識する拡張子 */
    protected static final String[] IMAGE_KIND_LIST = new String[] {"png", "jpg", "jpeg"};

    /**
     * Returns null when no file is given, the file does not exist, or reading throws. ImageIO.read
     * also yields null for a format it has no reader for, so callers must treat null as "no logo".
     */
    protected BufferedImage getLogoBi(File logoFile) {
        try {
            if (logoFile == null || !logoFile.exists()) {
                return null;
            }
            return ImageIO.read(logoFile);
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * ルートディレクトリ配下の商品ディレクトリを返す
     */
    public static List<File> getItemDirList(File rootDir) {

        List<File> result = new ArrayList<File>();

        if (!rootDir.isDirectory()) {
            // 存在しないフォルダやファイルが渡された場合は空リストを返す
            return result;
        }

        // listFiles order depends on the file system and is not sorted here, so item folders are
        // processed in that order.
        File[] files = rootDir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * 商品ディレクトリ配下の商品画像ファイル一覧を返す
     * @return　商品画像リスト
     */
    protected List<File> getItemImage(File itemDir) {
        List<File> result = new ArrayList<File>();

        // Plain String.compareTo on the name is case-sensitive and character-by-character, so
        // "10.jpg" sorts before "2.jpg". The index choices in ComposeDoubleImg depend on this
        // order.
        Comparator<File> com_itemImg = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        File[] files = itemDir.listFiles();
        for (File file : files) {
            // endsWith skips both "logo.png" and names like "shop-logo.png". Files starting with
            // "zzz." are skipped because they are written by the subclasses.
            if (file.getName().endsWith("logo.png")) continue;
            if (file.getName().startsWith("zzz.")) continue;
            // Numbered outputs such as "000.jpg" are dropped before the suffix check, so earlier
            // results are not composed again.
            if (isOutput(file.getName())) continue;
            if (!isImage(file)) continue;
            result.add(file);
        }

        Collections.sort(result, com_itemImg);

        return result;
    }

    /**
     * 商品画像ファイルが画像ファイルか判断する
     */
    public static boolean isImage(File file) {
        // Example: "photo.JPG" gives "JPG", which is lowercased to "jpg" and accepted. "README"
        // has no dot, so getSuffix returns null and the file is rejected.
        String suffix = getSuffix(file.getName());
        if (suffix == null) return false;
        suffix = suffix.toLowerCase();
        for (String kind : IMAGE_KIND_LIST) {
            if (suffix.equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 対象ファイルが合成後ファイルか判断する。
     */
    public static boolean isOutput(String fileName) {

        // Trace: "012.jpg" gives "012", which parses to 12 and formats back to "012", so it counts
        // as output. "12.jpg" formats to "012", which does not match, so it is not output.
        // "abc.jpg" throws NumberFormatException and returns false. A name with no dot is never
        // output.
        int suffixDotIndex = fileName.lastIndexOf(".");
        if (suffixDotIndex != -1) {
            try {
                String name = fileName.substring(0 ,suffixDotIndex);
                // 数値変換に失敗したらfalse
                int nameInteger = Integer.parseInt(name);
                // 3桁ゼロ埋めの形式と一致する場合のみtrue
                String digit = String.format("%1$03d", nameInteger);
                return name.equals(digit);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 拡張子を取得する
     *
     * @param fileName ファイル名
     * @return 拡張子
     */
    public static String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Takes the text after the last dot: "a.b.png" gives "png". "name." gives an empty string,
        // not null.
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return null;
    }

    public static void main(String args[]) {
    }


    /**
     * 画像を中央に配置し、ロゴを左上に合成する
     *
     * @param size 出力画像の一辺の大きさ
     */
    public BufferedImage compose(BufferedImage logoImg, BufferedImage img, int size, float density) {

        //      出力サイズ
        int width = size;
        int height = size;

        //メモリ展開
        BufferedImage dstBuf = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        // TYPE_3BYTE_BGR has no alpha channel, so the canvas is fully opaque, as JPEG output
        // requires.
        Graphics2D dc = dstBuf.createGraphics();//メモリ描画用

        BufferedImage sizedSource = img;

        // RescaleOp multiplies every colour sample by density with offset 0 and clamps the result.
        // For example, 0.8 turns 200 into 160, values above 1 brighten up to 255, and 0 gives
        // black. A density of exactly 1 skips the copy.
        if (density != 1f) {
            sizedSource = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            RescaleOp rop = new RescaleOp(density, 0.0f, null);
            rop.filter(img, sizedSource);
        }

        //背景
        dc.setColor(Color.white);
        // The white fill shows wherever the image does not cover the canvas. The image is drawn
        // next and the logo last, so the logo always sits on top.
        dc.fillRect(0, 0, width, height);

        //画像を中央に描画
        dc.drawImage(sizedSource, calXPos(sizedSource), calYPos(sizedSource), null);

        // ロゴ画像を左上に合成
        dc.drawImage(logoImg, 0, 0, null);

        //線のアンチエイリアス有効化
        dc.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        dc.setStroke(new BasicStroke(4));

        return dstBuf;
    }


    /** 中央配置時の X 座標取得 */
    private int calXPos(BufferedImage img) {
        // Centres a portrait image inside a square whose side is the image's longer edge. For
        // example, 600 wide and 1000 tall gives x = 200, and a landscape image gives 0. This lines
        // up with the canvas only when that longer edge equals size.
        int width = img.getWidth();
        int height = img.getHeight();
        if (width > height) {
            return 0;
        } else {
            return (height - width) / 2;
        }
    }
    /** 中央配置時のY座標取得 */
    private int calYPos(BufferedImage img) {
        // Mirror of calXPos: a landscape image 1000 wide and 600 tall gives y = 200, and a
        // portrait image gives 0.
        int width = img.getWidth();
        int height = img.getHeight();
        if (height > width) {
            return 0;
        } else {
            return (width - height) / 2;
        }
    }


    /**
     * ファイル出力処理
     *
     * @param dstBuf 出力する画像
     * @param formatName 出力形式
     * @param dstFile 出力先ファイル
     * @throws IOException
     */
    protected boolean write(RenderedImage dstBuf, String formatName, File dstFile) throws IOException {

        // An existing target is deleted first. If deletion fails, nothing is written and false is
        // returned.
        if (dstFile.exists()) {
            //出力ファイルの削除
            if (dstFile.delete()) {
                System.out.println("ファイルを削除しました。         : " + dstFile.getAbsolutePath());
            } else {
                System.out.println("ファイルの削除に失敗しました。         : " + dstFile.getAbsolutePath());
                return false;
            }
        }

        boolean isOutput = false;
        try {
            // ImageIO.write returns false when no writer matches formatName. Any exception is
            // printed and then handled the same way as false.
            isOutput = ImageIO.write(dstBuf, formatName, dstFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 正常な出力の場合
        if (isOutput) {
            System.out.println("ファイルを出力しました。         : " + dstFile.getAbsolutePath());
            return true;
        }
        // 出力に失敗したのでサフィックスにJPGを追加して、再出力を試みる。
        File reOutputFile = new File(dstFile.getAbsolutePath() + "." + FORMAT_NAME);
        try {
            isOutput = ImageIO.write(dstBuf, formatName, reOutputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 再出力が正常の場合、正常終了。
        if (isOutput) {
            System.out.println("ファイルを出力しました。         : " + reOutputFile.getAbsolutePath());
            return true;
        }
        System.out.println("ファイルの出力に失敗しました。         : " + reOutputFile.getAbsolutePath());
        return false;
    }



}
