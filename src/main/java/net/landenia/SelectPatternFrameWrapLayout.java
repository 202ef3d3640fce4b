/*
 * A FlowLayout whose preferred and minimum sizes allow for row wrapping. layoutSize simulates
 * placing the visible components in rows no wider than the available width. It takes the widest
 * row and sums the row heights, with vgap between rows. A container held in a scroll pane
 * therefore asks for enough height to show every row. The components themselves are still placed
 * by FlowLayout's inherited layoutContainer.
 */
package net.landenia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * ラッピングする{@link FlowLayout}
 *
 */
public class SelectPatternFrameWrapLayout extends FlowLayout {
    private Dimension preferredLayoutSize;

    /**
     * 中央揃え配置で水平・垂直の配置間隔が 5 ピクセルで、ラッピングレイアウトのマネージャを構築します。
     *
     */
    public SelectPatternFrameWrapLayout() {
        super();
    }

    /**
     * 指定した水平配置で水平・垂直の配置間隔が 5 ピクセルで、新しいラッピングレイアウトのマネージャを構築します。
     *
     * @param align
     *            コンポーネントの行の整列
     */
    public SelectPatternFrameWrapLayout(int align) {
        super(align);
    }

    /**
     * 指定した水平配置と、指定した水平・垂直の間隔で、新しいラッピングレイアウトのマネージャを構築します。
     *
     * @param align  コンポーネントの行の整列
     * @param hgap   {@code java.awt.Container}のエッジおよびコンポーネント間の水平方向の隙間
     * @param vgap   {@code java.awt.Container}のエッジおよびコンポーネント間の垂直方向の隙間
     */
    public SelectPatternFrameWrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // Example: with hgap 10 the minimum width is 11 pixels narrower than the wrapped width
        // from the minimum sizes.
        minimum.width -= (getHgap() + 1);
        return minimum;
    }

    /**
     * 指定された{@code Container}に合わせて、コンポーネントの要求された寸法を返します。
     *
     * @param target  コンポーネントが配置される{@code Container}
     * @param preferred  このメソッドがpreferredレイアウトサイズを計算する場合は true、minimalレイアウトサイズを計算する場合は false
     * @return 指定された{@code Container}に従って、コンポーネントの要求された寸法
     */
    private Dimension layoutSize(Container target, boolean preferred) {
        // Holding the AWT tree lock keeps the component list and sizes stable while they are
        // measured.
        synchronized (target.getTreeLock()) {

            // ターゲットコンテナの幅を安全に取得する。まずターゲットの幅が0でない場合はそれを使用し、
            // ターゲットの幅が0の場合はターゲットの親に再帰する。これで幅が0でない親が見つからない場合は、
            // サイズが0になるのを避けるためにInteger.MAX_VALUEを使用する。
            int targetWidth = target.getSize().width;
            Container container = target;

            // Before the panel has been sized its width is 0, so the width comes from the nearest
            // ancestor that already has one.
            while (container.getSize().width == 0 && container.getParent() != null) {
                container = container.getParent();
            }

            // Integer.MAX_VALUE puts every component on one row; later code only subtracts from
            // it, so it does not overflow.
            targetWidth = (container.getSize().width != 0) ? container.getSize().width : Integer.MAX_VALUE;

            int hgap    = getHgap();
            int vgap    = getVgap();
            Insets insets   = target.getInsets();
            int  horizontalInsetsAndGap = insets.left + insets.right + (hgap * 2);
            // Example: a width of 820, zero insets and hgap 10 give maxWidth 800.
            int  maxWidth   = targetWidth - horizontalInsetsAndGap;

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            int nmembers = target.getComponentCount();

            for (int i = 0 ; i < nmembers ; i++) {
                Component m = target.getComponent(i);

                if (m.isVisible()) {
                    Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();

                    // 行のサイズが最大幅を超えた場合は、行の折り返しを開始します。
                    if (rowWidth + d.width > maxWidth) {
                        // A component wider than maxWidth still gets a row of its own; if it comes
                        // first, this flush adds nothing because dim is still 0x0.
                        addRow(dim, rowWidth, rowHeight);
                        rowWidth = 0;
                        rowHeight = 0;
                    }

                    // 次のコンポーネントをこのrowの中に置きます。
                    if (rowWidth != 0) {
                        rowWidth += hgap;
                    }

                    rowWidth += d.width;
                    rowHeight = Math.max(rowHeight, d.height);
                }
            }

            // The final row is flushed here; with no visible components dim stays 0x0 before the
            // insets are added.
            addRow(dim, rowWidth, rowHeight);

            // The insets and a gap on each side are added back, which mirrors the earlier
            // subtraction from targetWidth.
            dim.width += horizontalInsetsAndGap;
            dim.height += insets.top + insets.bottom + vgap * 2;

            // スクロールペイン内のコンテナの場合は、スクロールバーの分だけ幅を減らす
            Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);

            // This applies only when the target sits inside a JScrollPane and is already valid.
            if (scrollPane != null && target.isValid()) {
                dim.width -= (hgap + 1);
            }

            return dim;
        }
    }

    /**
     * 行を追加します
     *
     * @param dim コンテナの幅と高さ(更新されます)
     * @param rowWidth 行の幅
     * @param rowHeight 行の高さ
     */
    private void addRow(Dimension dim, int rowWidth, int rowHeight) {
        // The width becomes that of the widest row, and vgap separates rows but is not added
        // before the first one.
        dim.width = Math.max(dim.width, rowWidth);

        if (dim.height > 0) {
            dim.height += getVgap();
        }

        dim.height += rowHeight;
    }
}
