/*
 * Builds one layout from an XML element by turning each nested img element into a LayoutImgInfo.
 * Entries of type "img" go into list and are counted in imageCnt, an entry of type "bar" goes into
 * the single bar slot, and allList keeps every entry in document order. getImagePos and the
 * accessors read these structures as the constructor left them.
 */
package net.landenia;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * レイアウトの情報を保持
 *
 */
public class LayoutInfo {
    /** レイアウト名 */
    public String name = null;

    /** 全配置情報 */
    public List<LayoutImgInfo> allList = null;

    /** 画像配置情報 */
    public List<LayoutImgInfo> list = null;

    /** バー配置情報 */
    public LayoutImgInfo bar = null;

    /** 選択画面用イメージ */
    public BufferedImage bi = null;

    /** 画像数 */
    public int imageCnt = 0;

    /**
     * コンストラクタ
     *
     * @param layoutsEl レイアウト定義情報
     */
    public LayoutInfo(Element layoutsEl) {
        this.name = layoutsEl.getAttribute("name");

        this.list = new ArrayList<LayoutImgInfo>();
        this.allList = new ArrayList<LayoutImgInfo>();
        
        // レイアウト組み合わせの取得
        NodeList imgList = layoutsEl.getElementsByTagName("img");
        // getElementsByTagName matches img elements at any depth below layoutsEl, not only direct
        // children.
        for (int imgCounter = 0; imgCounter < imgList.getLength(); imgCounter++) {
            Element imgEl = (Element)imgList.item(imgCounter);
            LayoutImgInfo info = new LayoutImgInfo(imgEl);
            // An entry whose type is empty or neither "img" nor "bar" matches no branch but is
            // still added to allList.
            if (info.type.equals("img")) {
                // イメージレイアウト情報をリストに保持
                this.list.add(info);
                this.imageCnt++;
            } else if (info.type.equals("bar")) {
                // When several bar entries exist, each one overwrites the previous one, so the
                // last in document order is kept.
                this.bar = info;
            }
            this.allList.add(info);
        }
    }

    /**
     * Only "img" entries are in list, so this returns the first image entry when asked for "img"
     * and null for any other type.
     */
    public LayoutImgInfo getImagePos(String type) {
        for (LayoutImgInfo info : this.list) {
            if (info.type.equals(type)) {
                return info;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LayoutImgInfo> getList() {
        return list;
    }

    public void setList(List<LayoutImgInfo> list) {
        this.list = list;
    }

    public LayoutImgInfo getBar() {
        return bar;
    }

    public void setBar(LayoutImgInfo bar) {
        this.bar = bar;
    }

    /**
     * Hands out the list itself, so changes by the caller are seen by this layout.
     */
    public List<LayoutImgInfo> getAllList() {
        return allList;
    }
}
