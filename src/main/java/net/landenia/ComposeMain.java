/*
 * Builds composite product pictures. For each product folder it gathers the material images and
 * forms groups of them, either rotations of the sorted list or, when permuting, every arrangement
 * produced by the combination and permutation helpers. It crops and scales each file into its
 * layout slot, composes the slots onto a white canvas under an optional background, and writes
 * each result as a numbered PNG into that folder. Layout slot objects are shared state:
 * createImage stores a picture into each slot's bi field and compose reads those fields back, so
 * the two run in that order for one group at a time. Pictures are cached by slot name plus file
 * name, and the batch entry clears that cache between folders. setLogger must run before the batch
 * entry, which logs failures through it.
 */
package net.landenia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComposeMain {

    /**
     * Set only by setLogger; composeImageBatch logs through it, so calling the batch before
     * setLogger makes its first log call fail with a NullPointerException.
     */
    private Logger logger;

    // 対象の画像
    protected static final String[] IMAGE_KIND_LIST = new String[] { "png", "jpg", "jpeg" };

    // 画像キャッシュ
    private Map<String, BufferedImage> cacheImage = new HashMap<String, BufferedImage>();

    //まとめて実行用 ■■■■■■■■■■■■■■■■■■■■■■

    /**
     * サブフォルダを選択するとサブフォルダ内で同じ処理を行う
     *
     * @param permute 全組み合わせ
     * @param root         サブフォルダを選択するためのルートフォルダ
     * @param bgFile       背景画像
     * @param layout       レイアウト
     * @param leaveType    合成後の処理 0:なし 1:1枚目 2:合成
     * @throws IOException
     */
    public void composeImageBatch(boolean permute, File root, File bgFile, LayoutInfo layout, int leaveType, int size,
            float scale, int[] indexes) throws IOException {

        // サブフォルダを選択するとサブフォルダ内で同じ処理を行う
        int dirCount = 0;
        File[] files = root.listFiles();
        // Only direct subdirectories of root are processed; plain files in root are skipped and do
        // not count toward dirCount.
        for (File folder : files) {
            try {
                if (folder.isDirectory()) {

                    // Cache keys hold only slot and file names, so the cache is emptied per folder
                    // to stop a same-named file in another folder from reusing this folder's
                    // picture.
                    cacheImage.clear();

                    dirCount++;

                    composeImage(permute, folder, bgFile, layout, leaveType, size, scale, indexes);
                }
            } catch (Exception e) {
                // Any failure in a folder, not only a short material count, is logged with this
                // message, and the loop goes on to the next folder.
                String logstr = "素材画像の枚数が足りません。数字のみのファイルは素材ファイルとして認識しません。\n"
                        + "このフォルダを確認してください　→ " + folder.getName();
                logger.log(Level.SEVERE, logstr);

                System.out.println(" - - - ");
                e.printStackTrace();
            }
        }

        // dirCount stays zero only when root has no subfolders; folders that failed still count.
        if (dirCount == 0) {
            logger.log(Level.SEVERE,
                    "商品フォルダが見つかりませんでした。「ブランドフォルダ ー 商品フォルダ ー 商品画像」の配置になっているかご確認ください。また、ツールで「ブランドフォルダ」にあたるフォルダを選択できているかもご確認ください。");
        }

    }

    //ログ ■■■■■■■■■■■■■■■■■■■■■■

    /**
     * ログの出力先を設定する
     * @param pathlog ログファイル(image.txt)を置くフォルダ
     */
    public void setLogger(File pathlog) {
        // Logger.getLogger returns the same named instance on each call, so handlers added by an
        // earlier call would otherwise still be attached and write twice.
        logger = Logger.getLogger("logger");
        // 前回の実行で追加したログ出力先を閉じて外す
        for (Handler handler : logger.getHandlers()) {
            // Closing the old FileHandler releases its file before a new handler opens the same
            // path.
            logger.removeHandler(handler);
            handler.close();
        }

        try {
            // A FileHandler built from a single pattern does not append, so image.txt starts empty
            // on each call; if this throws, the logger keeps no file handler and only the stack
            // trace is printed.
            Handler fileHandler = new FileHandler(pathlog.getAbsolutePath() + File.separator + "image.txt");
            logger.addHandler(fileHandler);
            fileHandler.setFormatter(new SimpleFormatter());
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the groups to compose, each of imageCnt files, in output order; outputIndex picks
     * zero-based positions from that order. imageCnt must not exceed the list size, which
     * composeImage checks first.
     */
    List<List<File>> createPatternList(boolean permute, List<File> patternFileList, int imageCnt, int[] outputIndex) {

        List<List<File>> fileList = new ArrayList<>();

        if (permute) {
            // 組み合わせごとに全順列を列挙する

            PatternCombinations<File> patternCom = new PatternCombinations<File>(patternFileList, imageCnt);

            Iterator<List<File>> com = patternCom.iterator();

            List<List<File>> pmList = new ArrayList<>();
            while (com.hasNext()) {

                List<File> val = com.next();
                File[] ret = val.toArray(new File[0]);

                PatternPermutation<File> patternPermutation = new PatternPermutation<File>(ret);

                do {

                    List<File> fileDoubleList = Arrays.asList(patternPermutation.getTarget());
                    // The current arrangement is copied into its own list before next() moves the
                    // permutation on, so each stored entry keeps the order it had when added.
                    List<File> fileDoubleList2 = new ArrayList<>();
                    fileDoubleList2.addAll(fileDoubleList);
                    pmList.add(fileDoubleList2);

                    for (File f : fileDoubleList2) {
                        System.out.print(f.getName() + "\t");
                    }
                    System.out.println("");

                } while (patternPermutation.next());
            }

            // 先頭ファイルが素材リストの順に並ぶようlistを並び替えする
            while (pmList.size() != 0) {
                // Each pass over the materials moves at most one group per material whose name
                // matches the group's first file, so groups come out interleaved by leading file:
                // with A, B and C the order is the first A-led, first B-led and first C-led group,
                // then the second of each, and so on.
                for (File f : patternFileList) {
                    for (List<File> l1 : pmList) {
                        if (l1.get(0).getName().equals(f.getName())) {
                            fileList.add(l1);
                            // The removal inside the for-each is followed at once by break, so
                            // that iterator is not used again after pmList changes.
                            pmList.remove(l1);
                            break;
                        }
                    }
                }
            }
        } else {
            // Without permute, one group is made per starting index, taking imageCnt consecutive
            // files with wrap-around: with 4 files and imageCnt 3, start 2 gives indices 2, 3, 0.
            for (int l2 = 0; l2 < patternFileList.size(); l2++) {
                List<File> targetFileList = new ArrayList<>();

                for (int l = 0; l < imageCnt; l++) {
                    int i = l + l2;
                    // One subtraction is enough because l stays below imageCnt, which is at most
                    // the list size.
                    if (i >= patternFileList.size()) {
                        i -= patternFileList.size();
                    }

                    targetFileList.add(patternFileList.get(i));
                }

                fileList.add(targetFileList);
            }
        }

        //
        // 指定番号のみを出力する場合
        //
        if (outputIndex != null && outputIndex.length != 0) {
            // A null or empty outputIndex keeps every group; otherwise only groups whose position
            // appears in it are kept, in their original order, and a repeated index adds nothing.
            List<List<File>> outputTarget = new ArrayList<>();
            int patternIndex = 0;
            for (List<File> fileDouble : fileList) {
                if (isOutput(outputIndex, patternIndex)) {
                    outputTarget.add(fileDouble);
                }
                patternIndex++;
            }
            return outputTarget;
        }

        return fileList;
    }

    /**
     * 実行
     * @param root          フォルダ
     * @param bgFile        背景画像
     * @param layout        レイアウト
     * @param leaveType     合成後の処理 0:なし 1:1枚目 2:合成
     * @throws IOException
     */
    public void composeImage(boolean permute, File root, File bgFile, LayoutInfo layout, int leaveType, int size,
            float scale, int[] outputIndex) throws IOException {

        // ■ 素材フォルダから素材画像を取得
        //
        List<File> patternList = getItemImgFileList(root);
        for (File f : patternList) {
            System.out.println("" + f.getName());
        }

        //フォルダに素材画像が指定値（imageCnt） 枚以上あるか (数字のファイル名の画像は除く)
        int imageCnt = layout.imageCnt;
        // The count is taken after getItemImgFileList has dropped skipped names and deleted
        // numbered outputs.
        if (patternList.size() < imageCnt) {
            throw new RuntimeException("フォルダに素材画像を" + imageCnt + "枚以上入れて下さい。" + "数字だけのファイル名は素材ファイルとして認識されません。");
        }


        // ■ 背景画像の用意
        //
        BufferedImage bg = null;
        // 背景画像があれば取得
        if (bgFile != null && bgFile.exists()) {
            System.out.println(bgFile.getAbsolutePath());
            // bg stays null when no file is given or it does not exist, and compose then draws no
            // background.
            bg = ImageIO.read(bgFile);
        }


        int j = 0;
        List<List<File>> fileList = createPatternList(permute, patternList, imageCnt, outputIndex);
        for (List<File> pattern : fileList) {

            for (File f : pattern) {
                System.out.print(f.getName() + "\t");
            }

            // 通常画像
            BufferedImage bi = createImage(layout, bg, pattern, size, scale);

            // Names count up from 000 in group order, so the first composite is 000.png.
            out(root, bi, j);
            j++;
            // The number 19 is skipped: after 018.png the next file is 020.png.
            if (j == 19)
                j++;

            // 1枚 + 背景がある場合は背景も保存する
            if (j == 1 && leaveType == 2) {
                bi = createImage(layout, null, pattern, size, scale);
                out(root, bi, "zzz");
            }
        }

        // 一枚しか選択しない場合がある
        if (leaveType == 1) {
            // The first material by name goes through ResizeImage.resizeHeight with size and is
            // written as zzz.png; the zzz prefix keeps getItemImgFileList from taking it as
            // material on a later run.
            BufferedImage src = ResizeImage.resizeHeight(ImageIO.read(patternList.get(0)), size);
            out(root, src, "zzz");
        }

    }

    private boolean isOutput(int[] outputIndex, int patternIndex) {
        if (outputIndex.length == 0) {
            return true;
        }

        for (int i : outputIndex) {
            if (i == patternIndex) {
                return true;
            }
        }
        return false;
    }

    //イメージ作成 ■■■■■■■■■■■■■■■■■■■■■■
    /**
     * ファイルから画像を作成
     *
     * @param layout  レイアウト
     * @param bg      背景画像
     * @param list    素材画像ファイル
     * @throws IOException
     */
    private BufferedImage createImage(LayoutInfo layout, BufferedImage bg, List<File> list, int size,
            float scale) throws IOException {
        // The bar is built from the group's first file and set only when some slot has main set;
        // the search stops at the first such slot.
        LayoutImgInfo barInfo = layout.getBar();

        if (barInfo != null) {
            // サイズをセット(不要)
            barInfo.setSize(size);

            for (int i = 0; i < layout.getList().size(); i++) {
                LayoutImgInfo info = layout.getList().get(i);

                // サイズをセット
                info.setSize(size);

                // バーのために参照画像を取得
                if (info.main) {
                    File fileKey = list.get(0);
                    // The key joins the bar slot name and the file name, so each material's bar is
                    // built once per folder and reused by every group that starts with it.
                    String key = barInfo.name + fileKey.getName();

                    BufferedImage createImage = null;

                    if (cacheImage.containsKey(key)) {
                        createImage = cacheImage.get(key);
                    } else {
                        // バーならバーの画像イメージを作成
                        createImage = createBar(fileKey, barInfo, size, scale);

                        // キャッシュ
                        cacheImage.put(key, createImage);
                    }

                    // バーとして追加する。
                    barInfo.bi = createImage;
                    break;
                }
            }
        }

        // Slot i takes the i-th file of the group, so the group must hold at least as many files
        // as the layout has slots, or get throws.
        for (int i = 0; i < layout.getList().size(); i++) {
            LayoutImgInfo info = layout.getList().get(i);

            // サイズをセット
            info.setSize(size);


            // 商品画像
            File fileKey = list.get(i);
            String key = info.name + fileKey.getName();

            BufferedImage bi = null;

            if (cacheImage.containsKey(key)) {
                bi = cacheImage.get(key);
            } else {
                // その他はそのまま画像にマッピング
                bi = createImage(fileKey, info, scale);

                // キャッシュ
                cacheImage.put(key, bi);
            }

            // The picture is stored on the shared slot object, where compose reads it back.
            info.bi = bi;
        }

        // 描画
        BufferedImage drawBi = compose(bg, layout, size, size);
        return drawBi;
    }

    //アウトポット ■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■
    /**
     * 番号で出力
     * @param root   フォルダ
     * @param bi     画像
     * @param j      番号
     * @throws IOException
     */
    private void out(File root, BufferedImage bi, int j) throws IOException {
        // %03d pads to at least three digits: 7 gives 007, while 1234 stays 1234.
        out(root, bi, String.format("%1$03d", j));
    }

    /**
     * 画像を出力
     * @param root   フォルダ
     * @param bi     画像
     * @param extend ファイル名(拡張子なし)
     * @throws IOException
     */
    private void out(File root, BufferedImage bi, String extend) throws IOException {
        //
        // 出力
        //
        String fname = extend + "." + "png";
        String outpath = root.getAbsolutePath() + File.separator + fname;

        File outFile = new File(outpath);
        // A file with the same name is overwritten.
        ImageIO.write(bi, "png", outFile);
    }

    /**
     * Prints the horizontal and vertical DPI of one image file, read from the format-neutral
     * metadata tree; -1 is printed for a direction with no entry.
     */
    public static void main(String...ss) throws Exception {
        String theme = "C:\\sample\\testcopy\\003\\sample.jpg";
        System.out.println(theme);

        ImageInputStream iis = null;
        try {

            iis = ImageIO.createImageInputStream(new File(theme));

            Iterator<ImageReader> irs = ImageIO.getImageReaders(iis);

            if (!irs.hasNext()) {
                System.out.println("Can't get ImageReaders");
                return;
            }

            ImageReader ir = irs.next();
            ir.setInput(iis);

            // 標準形式のメタデータからDPIを求める
            IIOMetadataNode root = (IIOMetadataNode) ir.getImageMetadata(0).getAsTree("javax_imageio_1.0");
            int hdpi = -1;
            int vdpi = -1;

            NodeList dimensionNodes = root.getElementsByTagName("HorizontalPixelSize");
            if (dimensionNodes.getLength() > 0) {
                IIOMetadataNode node = (IIOMetadataNode) dimensionNodes.item(0);
                // The node's first attribute is taken as the size value.
                hdpi = Math.round(25.4f / Float.parseFloat(node.getAttributes().item(0).getNodeValue()));
            }

            dimensionNodes = root.getElementsByTagName("VerticalPixelSize");
            if (dimensionNodes.getLength() > 0) {
                IIOMetadataNode node = (IIOMetadataNode) dimensionNodes.item(0);
                vdpi = Math.round(25.4f / Float.parseFloat(node.getAttributes().item(0).getNodeValue()));
            }

            System.out.println(String.format("横 %d DPI", hdpi));
            System.out.println(String.format("縦 %d DPI", vdpi));
        } finally {
            if (iis != null) {
                iis.close();
            }
        }
    }

    /**
     * Writes image to ops as a JPEG with the given quality and the same DPI on both axes; returns
     * false without writing for a quality outside 0 to 1, and false after printing any
     * IOException.
     */
    public static boolean saveJpeg(FileOutputStream ops, BufferedImage image, float quality, int dpi) {

        if (quality < 0.0F || quality > 1.0F) {
            return false;
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageOutputStream ois = null;

        try {

            do {

                ois = ImageIO.createImageOutputStream(ops);
                writer.setOutput(ois);


                JPEGImageWriteParam iwparam = (JPEGImageWriteParam) writer.getDefaultWriteParam();
                iwparam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
                iwparam.setCompressionQuality(quality);


                ImageTypeSpecifier typeSpecifier = new ImageTypeSpecifier(image);


                IIOMetadata metadata = writer.getDefaultImageMetadata(typeSpecifier, iwparam);

                // The JPEG-specific tree holds the JFIF APP0 marker, whose density fields carry
                // the stored resolution.
                Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
                Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);


                // In JFIF, resUnits 1 means the densities are dots per inch.
                jfif.setAttribute("resUnits", "1");
                jfif.setAttribute("Xdensity", Integer.toString(dpi));
                jfif.setAttribute("Ydensity", Integer.toString(dpi));
                // The edited tree is applied back to the metadata with setFromTree before writing.
                metadata.setFromTree("javax_imageio_jpeg_image_1.0", tree);


                writer.write(null, new IIOImage(image, null, metadata), iwparam);
                break;

            } while (true);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            writer.dispose();
            try {
                ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds the bar picture: cuts a vertical strip from the centre of the material, scales it,
     * blurs it horizontally and turns it sideways when the bar slot is wider than tall.
     */
    private BufferedImage createBar(File fileKey, LayoutImgInfo info, int size, float scale) throws IOException {
        BufferedImage src = ImageIO.read(fileKey);

        // Example: a 1000-pixel-wide image gives a 50 by 500 strip; getSubimage throws when the
        // image is shorter than the strip or narrower than 20 pixels, which gives a zero-width
        // strip.
        int bw = src.getWidth() / 20;
        int bh = bw * 10;

        // 中央のパーティを切り取り
        src = src.getSubimage((src.getWidth() / 2) - bw / 2, (src.getHeight() / 2) - bh / 2, bw, bh);
        src = ResizeImage.resizeHeight(src, size);
        src = filterImg(normalize(src));

        // The canvas swaps width and height so the strip, turned by -90 degrees, fits lying flat.
        if (info.h < info.w) {
            BufferedImage rotateBiPrimary = new BufferedImage(src.getHeight(), src.getWidth(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = rotateBiPrimary.createGraphics();

            //-1倍右回転しmidpontで描画
            AffineTransform affineTransform = new AffineTransform();
            int w = src.getWidth();
            int h = src.getHeight();
            affineTransform.setToRotation(Math.toRadians(-1 * 90), w / 2, h / 2);
            // After turning about the centre the picture is shifted by half the width-height
            // difference on each axis: for a 50 by 500 strip the shift is 225, and the result
            // covers exactly the 500 by 50 canvas.
            affineTransform.translate(-(w - h) / 2, -(w - h) / 2);
            g.drawImage(src, affineTransform, null);

            src = rotateBiPrimary;
        }

        return src;
    }

    /**
     * 画像の読み込み
     * @param fileKey 素材画像ファイル
     * @param info    配置情報
     * @param scale   明るさの倍率
     * @return
     * @throws IOException
     */
    private BufferedImage createImage(File fileKey, LayoutImgInfo info, float scale) throws IOException {
        // Resizes by slot height, falls back to resizing by slot width when that leaves the
        // picture narrower than the slot, then crops the centre to the slot; a 400 by 400 picture
        // in a 300 by 400 slot is cropped from x 50.
        BufferedImage src = ImageIO.read(fileKey);

        // 高さに合わせて画像のサイズを決めて
        BufferedImage bi = ResizeImage.resizeHeight(src, info.h);
        if (bi.getWidth() < info.w) {
            bi = ResizeImage.resizeWidth(src, info.w);
        }
        // 幅にトリミング
        bi = trimWidthImg(bi, info.w, info.h);

        BufferedImage img = bi;
        // RescaleOp multiplies each colour sample by scale and clips the result, so 1.2 brightens
        // by a fifth; at 1.0 the step is skipped, and otherwise the result is stored as 3-byte BGR
        // without alpha.
        if (scale != 1.0f) {

            // 明るさを調整
            img = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_3BYTE_BGR);

            RescaleOp op = new RescaleOp(scale, 0, null);
            op.filter(bi, img);

        }


        return img;
    }

    //編集（レイアウト） ■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■

    /**
     * レイアウトに従って画像を合成する
     * @param bg     背景画像
     * @param layout レイアウト
     * @param w      幅
     * @param h      高さ
     * @throws IOException
     */
    private BufferedImage compose(BufferedImage bg, LayoutInfo layout, int w, int h) throws IOException {
        // Layers are painted over a white base in getAllList order, later ones covering earlier
        // ones where they overlap; every entry must already have bi set, or getWidth throws.
        BufferedImage composeBi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

        Graphics2D g = composeBi.createGraphics();

        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);

        // レイヤーの画像と対応するリストから位置と画像を指定
        for (LayoutImgInfo info : layout.getAllList()) {
            // レイヤーの画像に対応した枠の位置を得る
            int x = info.x;

            // 枠より画像が小さい場合は、横方向の中央に寄せる
            if (info.w > info.bi.getWidth()) {
                // Example: a 300-wide slot holding a 200-wide picture draws it 50 pixels right of
                // the slot's x.
                x = info.x + (info.w - info.bi.getWidth()) / 2;
            }

            // 画像と座標を指定してレイヤー画像を描画
            g.drawImage(info.bi, x, info.y, null);
        }

        // 背景画像の描画
        if (bg != null) {
            // The background is drawn last, over every layer, so layers show only where it lets
            // them through.
            g.drawImage(bg, 0, 0, null);
        }

        // 縁取り
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(4.0f));

        return composeBi;
    }

    /**
     * 指定サイズにトリミング
     * @param img
     * @param w
     * @param h
     */
    private BufferedImage trimWidthImg(BufferedImage img, int w, int h) {
        // Pictures narrower than w come back uncropped and compose centres them; the crop itself
        // needs a height of at least h, or getSubimage throws.
        if (w > img.getWidth()) {
            return img;
        }

        // 画像切り取り
        BufferedImage trimImg = img.getSubimage((img.getWidth() / 2) - w / 2, img.getHeight() / 2 - h / 2, w, h);

        return trimImg;
    }

    //ユーティリティ　■■■■■■■■■■■■■■■■■■■■■■

    /**
     * 素材の画像のみをファイルリストで取得する
     *
     * @param dir フォルダ
     * @return 素材フォルダ内の画像ファイルリスト
     */
    private List<File> getItemImgFileList(File dir) {
        List<File> fileList = new ArrayList<File>();

        Comparator<File> comp = new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // compareTo is case-sensitive, so names starting upper-case sort before lower-case
                // ones.
                return o1.getName().compareTo(o2.getName());
            }

        };

        // Names starting with out_, logo or zzz are left out untouched, while files named like
        // numbered outputs, of any extension such as 007.jpg, are deleted from dir.
        for (File f : dir.listFiles()) {
            // 除外
            if (f.getName().startsWith("out_") || f.getName().startsWith("logo")
                    || f.getName().startsWith("zzz")) {
                continue;
            } else if (isOutput(f.getName())) {
                // xxx.png Output画像
                f.delete();
                continue;
            }

            // 対象
            if (isImage(f)) {
                fileList.add(f);
            }
        }

        // ファイル名で昇順にする
        Collections.sort(fileList, comp);

        return fileList;
    }

    private boolean isImage(File file) {
        boolean result = false;
        // The extension is what follows the last dot and is compared lower-case, so photo.JPG
        // counts and a name with no dot does not.
        String suffix = this.getSuffix(file.getName());

        if (suffix == null) {
            return result;
        }

        //いずれかの対象となる拡張子リストに該当すればtrue
        String ext = suffix.toLowerCase();
        for (String val : IMAGE_KIND_LIST) {
            if (ext.equals(val)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * True when the part before the last dot parses as an integer and equals its own %03d form:
     * 007.png and 1234.png match, while 7.png and 0007.png do not.
     */
    public static boolean isOutput(String fileName) {
        int point = fileName.lastIndexOf(".");

        if (point != -1) {
            try {
                String fileName1 = fileName.substring(0, point);

                int a = Integer.parseInt(fileName1);
                return fileName1.equals(String.format("%1$03d", a));
            } catch (NumberFormatException ex) {
                // 数字でなければ出力画像ではない
            }

        }

        return false;
    }

    /**
     * 拡張子を取得する
     * @param fileName
     * @return
     */
    private String getSuffix(String fileName) {
        if (fileName == null) {
            return null;
        }
        int point = fileName.lastIndexOf(".");

        if (point != -1) {
            return fileName.substring(point + 1);
        }
        return null;
    }


    /**
     * Ten weights of 0.1 in one row average each pixel with its horizontal neighbours and keep
     * overall brightness; EDGE_NO_OP copies pixels too near the left and right edges unchanged.
     */
    private static final Kernel MOTION_BLUR_FILTER_MATRIX = new Kernel(10, 1, new float[] { 0.1f, 0.1f, 0.1f, 0.1f,0.1f,0.1f, 0.1f, 0.1f, 0.1f,0.1f });
    private static BufferedImage filterImg(BufferedImage inputBi) {
        BufferedImage outputBi = new BufferedImage(inputBi.getWidth(), inputBi.getHeight(),BufferedImage.TYPE_INT_RGB);

        new ConvolveOp(MOTION_BLUR_FILTER_MATRIX, ConvolveOp.EDGE_NO_OP, null).filter(inputBi, outputBi);

        return outputBi;
    }

    /**
     * Redraws the picture into TYPE_INT_RGB, dropping any alpha, and the blur then reads this
     * copy.
     */
    private static BufferedImage normalize(BufferedImage inputBi) {
        BufferedImage outputBi = new BufferedImage(inputBi.getWidth(), inputBi.getHeight(),BufferedImage.TYPE_INT_RGB);

        Graphics2D g=outputBi.createGraphics();
        g.drawImage(inputBi, 0, 0,null);
        g.dispose();

        return outputBi;
    }
}
