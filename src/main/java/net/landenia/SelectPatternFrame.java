/*
 * A dialog that shows one button per layout, each with the layout's preview image stacked above
 * its name. The buttons sit in a wrapping panel inside a vertical scroll pane. Clicking a button
 * stores that layout in selectedLayout and hides the dialog, so a caller reads getSelectedLayout
 * after the dialog closes. set rebuilds the buttons from a new list and leaves any earlier
 * selection in place.
 */
package net.landenia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

@SuppressWarnings("serial")
public class SelectPatternFrame extends JDialog {

    private JPanel panel = new JPanel();

    private LayoutInfo selectedLayout = null;

    public SelectPatternFrame() {
        this.setTitle("パターン選択");
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        env.getMaximumWindowBounds();
        setSize(new Dimension(820, 400));
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Left alignment with a 10px horizontal gap and a 30px vertical gap; the wrap layout moves
        // buttons into new rows, since horizontal scrolling is turned off.
        SelectPatternFrameWrapLayout spfw = new SelectPatternFrameWrapLayout(FlowLayout.LEFT, 10, 30);
        panel.setLayout(spfw);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * This overloads Container.setLayout by its parameter type and only forwards to set.
     */
    public void setLayout(List<LayoutInfo> layouts) {
        this.set(layouts);
    }
    /**
     * レイアウト選択ボタンの設定
     *
     * @param layouts 表示するレイアウト情報
     */
    public void set(List<LayoutInfo> layouts) {
        // Earlier buttons are dropped so repeated calls do not stack up duplicates.
        this.panel.removeAll();
        for (LayoutInfo layout : layouts) {
            // レイアウト選択ボタン
            final MyJButton btn = new MyJButton(layout);
            btn.setSize(160,160);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    MyJButton btn = (MyJButton)e.getSource();
                    // The button carries its own layout, so one listener body serves every button.
                    selectedLayout = btn.layout;
                    setVisible(false);
                }
            });
            // A vertical BoxLayout puts the image label above the name label.
            btn.setLayout(new BoxLayout(btn, BoxLayout.Y_AXIS));
            ImageIcon imageIcon = new ImageIcon();
            imageIcon.setImage(layout.bi);
            JLabel imageLabel = new JLabel(imageIcon);
            imageLabel.setBackground(Color.white);
            btn.add(imageLabel);
            JLabel labelLabel = new JLabel(layout.getName());
            labelLabel.setSize(150, 20);
            btn.add(labelLabel);
            panel.add(btn);
        }
    }

    private class MyJButton extends JButton {
        LayoutInfo layout = null;

        public MyJButton(LayoutInfo layout) {
            this.layout = layout;
        }

        /**
         * The empty body skips painting the button's own face; the border and child labels are
         * still drawn.
         */
        @Override
        protected void paintComponent(Graphics g) {
        }
    }

    /**
     * This stays null until a button is clicked or setSelectedLayout is called.
     */
    public LayoutInfo getSelectedLayout() {
        return selectedLayout;
    }

    public void setSelectedLayout(LayoutInfo selectedLayout) {
        this.selectedLayout = selectedLayout;
    }
}
