/*
 * Copies a directory tree but keeps only image files. directoryCopy walks the source recursively
 * and passes each file whose name ends in webp through Webp.toPng. It filters the result with
 * isImage and hands what remains to fileCopy. isImage takes the text after the last dot via
 * getSuffix and matches it, ignoring case, against IMAGE_KIND_LIST. The copy methods report I/O
 * failure as a false result rather than throwing.
 */
package net.melvetec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import net.landenia.Webp;

public class FileUtility {
	//ディレクトリのコピーを行うメソッド
	public static boolean directoryCopy(File srcPath, File dstPath){
        boolean flag = false;
        // コピー元のディレクトリ配下のファイルリストを取得する
        File[] files = srcPath.listFiles();
        // ディレクトリが存在しない場合、作成する
        if (!dstPath.exists()) {
            dstPath.mkdirs();
        }
        // コピー元のファイルリストが取得できない場合は処理を終了
        if (files == null) {
            // A source that cannot be listed counts as success, so the caller gets true with
            // nothing copied beyond the created destination directory.
            flag = true;
            return flag;
        }

        // ディレクトリ配下のファイル毎に処理をする
        for (File file : files) {
            if (file.isFile()) {
            	// This suffix test is case-sensitive and needs no dot, so "x.WEBP" is not
            	// converted. The returned File replaces the loop variable, and that file is the
            	// one checked and copied.
            	if(file.getName().endsWith("webp")){
            		file = Webp.toPng(file);
        		}
            	if(isImage(file)){
            		flag = fileCopy(file, dstPath);   // File コピー処理           
                    // The first failed copy aborts the whole walk, and files already copied stay
                    // in place.
                    if(flag == false) return flag;
            	}
            } else {
                // Each subdirectory is recreated under the destination with the same name, so
                // src/a becomes dst/a through the recursive call's mkdirs.
                flag = directoryCopy(file, new File(dstPath.getAbsolutePath() +File.separator+ file.getName())); // ディレクトリコピー処理
                if(flag == false) return flag;
            }
        }
        return true;
    }

	// ファイルのコピーを行うメソッド
	public static boolean fileCopy(File srcFile, File dstPath) {
        boolean flag = false;
        // コピー先のファイルオブジェクト生成
        File dstFile = new File(dstPath.getPath() + File.separator + srcFile.getName());
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;

        try {
            // createNewFile keeps an existing destination file, and FileOutputStream then
            // truncates it, so a copy overwrites.
            dstFile.createNewFile();
            srcChannel = new FileInputStream(srcFile).getChannel();
            dstChannel = new FileOutputStream(dstFile).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            flag = true;
        } catch (IOException e) {
            flag = false;
        } finally {
            try {
                // コピー元チャネルを閉じる
                if (srcChannel != null) {
                    srcChannel.close();
                }
                // コピー先のチャネルを閉じる
                if (dstChannel != null) {
                    dstChannel.close();
                }
                // This runs only after both channels close. A close error skips it and returns
                // false even when the transfer itself succeeded.
                dstFile.setLastModified(srcFile.lastModified()); //コピー先のファイルの最終更新(編集時刻)を、コピー元ファイルの最終更新(編集)時刻にする
            } catch (IOException e) {
                return false;
            }
        }
        return flag;
    }
	
	 protected final static String[] IMAGE_KIND_LIST = {"png","jpg","jpeg","webp"};
	 public static boolean isImage(File file) {
	        String surf = getSuffix(file.getName());
	        if (surf == null) {
	            return false;
	        } else {
	            String sf = surf.toLowerCase();
	            for (String s : IMAGE_KIND_LIST) {
	                if (sf.equals(s)) {
	                    return true;
	                }
	            }
	        }
	        return false;
	    }
	 
	 public static String getSuffix(String name) {
	        if (name == null) {
	            return null;
	        }
	        // The last dot is used, so "a.tar.gz" gives "gz", "name." gives an empty suffix, and a
	        // name with no dot gives null.
	        int point = name.lastIndexOf(".");
	        if (point != -1) {
	            return name.substring(point + 1);
	        }
	        return null;
	    }
	
}
