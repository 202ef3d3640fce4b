/*
 * Holds one slot of a layout definition. The constructor reads the slot's type, name, base height,
 * base width, base x, base y, colour and main flag from an XML element. setSize then turns the
 * base values into the pixel fields h, w, x and y. The base values are treated as hundredths of
 * the size that is passed in.
 */
package net.landenia;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.w3c.dom.Element;

/**
 * レイアウトの画像配置情報<br>
 *
 */
public class LayoutImgInfo {
    /** タイプ(img:画像表示、bar:バー) */
    public String type = null;

    /** 当該画像名 */
    public String name = null;

    /** 色 */
    public Color color = Color.BLUE;

    /** 高さ(基準値) */
    public int lh;

    /** 幅(基準値) */
    public int lw;

    /** 挿入位置X(基準値) */
    public int lx;
    
    /** 挿入位置Y(基準値) */
    public int ly;

    /** 高さ(算出値) */
    public int h;

    /** 幅(算出値) */
    public int w;

    /** 挿入位置X(算出値) */
    public int x;
    
    /** 挿入位置Y(算出値) */
    public int y;

    /** 対応画像 */
    public BufferedImage bi = null;

    /** メイン指定 */
    public boolean main = false;

    public LayoutImgInfo() {
    }
    
    /**
     * コンストラクタ
     *
     * @param imgEl レイアウト定義情報
     */
    public LayoutImgInfo(Element imgEl) {
        this.type = imgEl.getAttribute("type");
        this.name = imgEl.getAttribute("name");
        // DOM getAttribute returns an empty string for an absent attribute, so a missing or
        // non-numeric h, w, x or y makes Integer.valueOf throw NumberFormatException.
        this.lh = Integer.valueOf(imgEl.getAttribute("h"));
        this.lw = Integer.valueOf(imgEl.getAttribute("w"));
        this.lx = Integer.valueOf(imgEl.getAttribute("x"));
        this.ly = Integer.valueOf(imgEl.getAttribute("y"));
        String color = imgEl.getAttribute("color");
        // With no colour attribute the slot keeps the blue default; Color.decode accepts forms
        // such as "#FF0000".
        if (color != null && !color.equals("")) {
            this.color = Color.decode(color);
        }
        // Only "true", in any letter case, turns main on; a missing attribute or any other text
        // gives false.
        main = Boolean.valueOf(imgEl.getAttribute("main"));
    }

    public void setSize(int baseSize) {
        // Integer math multiplies before dividing, so baseSize 800 and lh 25 give 200, while
        // baseSize 150 and lh 33 give 4950/100 = 49 after truncation.
        this.h = baseSize * lh / 100;
        this.w = baseSize * lw / 100;
        this.x = baseSize * lx / 100;
        this.y = baseSize * ly / 100;
    }
    
}
