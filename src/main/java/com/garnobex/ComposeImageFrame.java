/*
 * A narrow preview window, nearly as tall as the usable screen, lists images top to bottom in a
 * scroll pane. set replaces its contents with one button per file, each holding a thumbnail and a
 * "file - folder" caption. Clicking a button opens the file's parent folder with the desktop's
 * file manager.
 */
package com.garnobex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ComposeImageFrame extends JFrame {

    private JPanel panel;

    public ComposeImageFrame() {
        this.panel = new JPanel();

        // フレームの設定
        setResizable(false);
        setTitle("画像確認");

        // The height follows the maximum window bounds, which exclude areas such as taskbars,
        // minus 20 pixels. The width is fixed at 210 to fit the thumbnails.
        Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        int width = 200 + 10;
        int height = (int) bounds.getHeight() - 20;
        setSize(new Dimension(width, height));

        JScrollPane paneScrollPane = new JScrollPane(panel);
        // Repaints the panel whenever the viewport scrolls or changes size.
        paneScrollPane.getViewport().addChangeListener(new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                panel.repaint();
            }});
        getContentPane().add(paneScrollPane, BorderLayout.CENTER);

        final BoxLayout layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
        panel.setLayout(layout);
    }

    /**
     * removeAll comes first so repeated calls replace the list rather than extend it. Every image
     * is read synchronously, and an IOException stops the loop, leaving the buttons added so far.
     */
    public void set(List<File> imageList) throws IOException {
        panel.removeAll();

        for (File imageFile : imageList) {
            MyJButton button = new MyJButton(imageFile);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The file comes from the clicked button itself, so each listener opens the
                    // folder of its own button's image.
                    File imageFile = ((MyJButton) e.getSource()).image;
                    File parentFolder = imageFile.getParentFile();
                    try {
                        // On platforms without Desktop support, a click does nothing.
                        if (Desktop.isDesktopSupported()) {
                            Desktop.getDesktop().open(parentFolder);
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            });
            button.setLayout(new BoxLayout(button, BoxLayout.Y_AXIS));

            ImageIcon icon = new ImageIcon();
            // The thumbnail comes from ResizeImage.resize with 130 by 130 as the target.
            icon.setImage(ResizeImage.resize(ImageIO.read(imageFile), 130, 130));
            JLabel label = new JLabel(icon);
            label.setBackground(Color.WHITE);
            button.add(label);

            String buttonName = imageFile.getParentFile().getName();
            JLabel nameLabel = new JLabel();
            nameLabel.setText(imageFile.getName() + " - " + buttonName);
            nameLabel.setSize(130, 20);
            button.add(nameLabel);
            panel.add(button);
        }

    }

    @SuppressWarnings("serial")
    private class MyJButton extends JButton {

        /**
         * The image file this button represents, read by the click listener.
         */
        File image = null;

        public MyJButton(File file) {
            this.image = file;
        }
        /**
         * The empty override skips the look-and-feel painting of the button face, while its child
         * labels are still painted.
         */
        @Override
        protected void paintComponent(Graphics g) {
        }
    }

}
