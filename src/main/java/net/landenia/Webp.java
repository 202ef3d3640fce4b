/*
 * Converts a .webp file into a .png beside it using the webp library's WebpIO. Spaces in the path
 * are first replaced with hyphens, and the source is deleted once the PNG exists; main runs this
 * on one fixed path.
 */
package net.landenia;

import io.github.biezhi.webp.WebpIO;

import java.io.File;

public class Webp {
    public static void main(String[] args) {
        // テスト用
        File file = new File("/Users/sample/Desktop/brand/item/w1570 (1).webp");
        toPng(file);
    }

    /**
     * webp から png に変換する<br>
     * webp以外のファイルの場合、引数のファイル情報をそのまま返却する。<br>
     * pngファイルが生成された場合、変換元のwebpファイルは削除する
     *
     * @param file webpファイル
     * @return pngに変換したファイル、あるいは引数のファイル情報
     */
    public static File toPng(File file) {
        // The suffix check is case-sensitive, so ".WEBP" files come back unchanged.
        if (!file.getName().endsWith(".webp")) {
            // WEBP以外の場合は何もしない
            return file;
        }
        // スペースが含まれている場合はファイル名のスペースを"-"に置き換える
        if (file.getName().indexOf(" ") != -1) {
            // The replacement runs on the absolute path, so spaces in folder names change too; if
            // the rename fails, the original name is kept.
            File newFile = new File(file.getAbsolutePath().replace(" ", "-"));
            if (file.renameTo(newFile)) {
                file = newFile;
                System.out.println("rename to " + file.getName());
            }
        }
        String fromWebpFilePath = file.getAbsolutePath();
        // Every ".webp" occurrence in the path is replaced, not only the suffix.
        String toPngFilePath = fromWebpFilePath.replace(".webp", ".png");
        WebpIO.create().toNormalImage(fromWebpFilePath, toPngFilePath);
        File toPngFile = new File(toPngFilePath);
        if (toPngFile.exists()) {
            // 変換できた場合はwebpを消す
            file.delete();
        }
        // The PNG file is returned whether or not conversion produced it; on failure the webp
        // stays in place.
        return toPngFile;
    }
}
