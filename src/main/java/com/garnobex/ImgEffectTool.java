/*
 * Builds the Swing window for batch image processing: the user picks a source folder and an
 * optional PNG logo, then sets two image indexes, a leave-file option, an output size and a
 * brightness level, and starts a composition run. Every run first copies the chosen folder to a
 * sibling folder ending in "_copy" and hands only that copy to ComposeDoubleImg or
 * ComposeSingleImg. The clicks share three pieces of state: selectFile, dirTo and logoFile.
 * lockSelect recomputes which action buttons are enabled after each change to that state or to the
 * radio choice, and lock/unlock bracket each run. The check button collects the processed images
 * from the copy and shows them in ComposeImageFrame.
 */
package com.garnobex;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.dalledor.api.ImageToolSession;
import net.melvetec.FileUtility;
import net.melvetec.Utility;

public class ImgEffectTool extends JFrame implements ActionListener {
	private static final long	serialVersionUID	= 1L;
	private JLabel			folderLabel				= new JLabel();
	private JTextField		folderTextField		= new JTextField();
	private JLabel			optionLabel				= new JLabel();
	/**
	 * Source folder picked with the folder button. It is null until chosen, and while it is null
	 * or missing on disk the action buttons stay disabled.
	 */
	private File			selectFile				= null;
	/**
	 * Work folder derived from selectFile. Composition runs and the check view use this path.
	 */
	private File			dirTo					= null;
	private JButton			button					= new JButton("選択");
	/**
	 * PNG logo. It is null when none is chosen or after the clear button, and null also keeps the
	 * logo button disabled.
	 */
	private File			logoFile				= null;
	private JTextField		logoTextField			= new JTextField();
	/**
	 * Placeholder only. The constructor replaces it with a spinner that has a 1..50 model.
	 */
	private JSpinner		leftImageIndexField	= new JSpinner();
	private JSpinner		rightImageIndexField	= new JSpinner();
	/** 合成画像作成ボタン */
	private JButton			makeButton				= new JButton("合成");
	/** ロゴ画像作成ボタン */
	private JButton			makeSingleButton		= new JButton("ロゴ");
	/**
	 * Opens the result view for dirTo. It is enabled and disabled together with the compose
	 * button.
	 */
	private JButton			showImageButton		= new JButton("確認");

	/**
	 * Directory-only chooser created at the end of the constructor, starting in
	 * Utility.HOME_PATH(). It is reused, so it opens where the last folder choice left it.
	 */
	private JFileChooser	filechooser				= null;

	/** 出力サイズ */
	private JSpinner		sizeSpinner				= null;

	/** 反転放置対応 */
	private ButtonGroup		optionLeaveFileGroup	= new ButtonGroup();
	/** なし */
	private JRadioButton	radioNone				= new JRadioButton("なし");
	/**
	 * Leave type 2. While it is selected the logo button is disabled.
	 */
	private JRadioButton	radioTwo				= new JRadioButton("合成");
	/**
	 * Leave type 1.
	 */
	private JRadioButton	radioOne				= new JRadioButton("1枚目");

	/**
	 * コントラストスライダー
	 */
	private JSlider			contrastSlider			= null;

	/**
	 * Set from the session status. When false, every click is ignored and the frame is never
	 * shown.
	 */
	private boolean license = true;

	/**
	 * Reused for every check, so repeated clicks refill the same window.
	 */
	private ComposeImageFrame composeImageFrame = new ComposeImageFrame();

	public static void main(String[] argv) {
		// The session result decides startup. An unconfirmed status exits with code 1 after any
		// failure has been shown, a headless environment stops before building the UI, and only an
		// ALLOWED status gives a usable, visible frame.
		ImageToolSession.Result result = ImageToolSession.open(ImageToolSession.Product.EFFECT);
		ImageToolSession.showFailure(result);
		if (result.status() == ImageToolSession.Status.UNCONFIRMED) {
			System.exit(1);
			return;
		}
		if (GraphicsEnvironment.isHeadless())
			return;
		ImgEffectTool tool = new ImgEffectTool(result.status() == ImageToolSession.Status.ALLOWED);
		tool.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		tool.setBounds(10, 10, 380, 370);
		tool.setTitle("一括画像加工ツール");
		tool.setResizable(false);
		// With license false the frame is built but left hidden.
		tool.setVisible(tool.license);
	}

	ImgEffectTool(boolean license) {
		this.license = license;
		// Called before any folder is set, so the three action buttons start disabled.
		lockSelect();
		button.addActionListener(this);
		makeButton.addActionListener(this);
		makeSingleButton.addActionListener(this);
		showImageButton.addActionListener(this);

		JPanel pane = new JPanel();
		// Absolute layout: each component below is placed with explicit pixel bounds inside the
		// 380x370 frame.
		pane.setLayout(null);

		// 説明
		String str = "";
		// Without a license the instruction label stays empty and an external page is opened
		// through Utility.openURI instead.
		if (license) {
			str = "<html>ブランドフォルダーを選択してください</html>";
		} else {
			Utility.openURI("http://tool-vendor.example/?p=255");
		}
		JLabel label = new JLabel(str);
		label.setBounds(5, 5, 350, 30);
		pane.add(label);

		//------------------------------------------------------//
		folderLabel.setText("フォルダー");
		folderLabel.setBounds(5, 40, 70, 30);
		pane.add(folderLabel);
		folderTextField.setBounds(75, 40, 160, 30);
		folderTextField.setEditable(false);
		pane.add(folderTextField);
		button.setBounds(240, 40, 60, 30);
		pane.add(button);

		JLabel chooseLogoLabel = new JLabel();
		chooseLogoLabel.setText("ロゴ");
		chooseLogoLabel.setBounds(5, 75, 70, 30);
		pane.add(chooseLogoLabel);
		logoTextField.setBounds(75, 75, 160, 30);
		logoTextField.setEditable(false);
		pane.add(logoTextField);
		JButton chooseLogoLabelButton = new JButton("選択");
		chooseLogoLabelButton.setBounds(240, 75, 60, 30);
		pane.add(chooseLogoLabelButton);
		chooseLogoLabelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new chooser is built per click, starting at the previous logo file. A null
				// logoFile lets JFileChooser use its default directory.
				JFileChooser filechooser = new JFileChooser(logoFile);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("PNGファイル(*.png)", "png");
				filechooser.setFileFilter(filter);
				int selected = filechooser.showOpenDialog(ImgEffectTool.this);
				if (selected == JFileChooser.APPROVE_OPTION) {
					logoFile = filechooser.getSelectedFile();
					logoTextField.setText(filechooser.getName(logoFile));
				}
				// Runs on cancel too, because whether the logo button is enabled depends on
				// logoFile.
				lockSelect();
			}
		});
		JButton logoDeleteButton = new JButton("ｸﾘｱ");
		logoDeleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logoFile = null;
				logoTextField.setText("");
				lockSelect();
			}
		});
		logoDeleteButton.setBounds(305, 75, 60, 30);
		pane.add(logoDeleteButton);

		JLabel chooseLabel = new JLabel("素材画像");
		chooseLabel.setBounds(5, 120, 300, 30);
		pane.add(chooseLabel);
		JLabel lLabel = new JLabel("左");
		lLabel.setBounds(75, 120, 30, 30);
		pane.add(lLabel);
		// Indexes are 1-based in the UI, in the range 1..50. actionPerformed subtracts 1 before
		// passing them on.
		SpinnerNumberModel model1 = new SpinnerNumberModel(1, 1, 50, 1);
		leftImageIndexField = new JSpinner(model1);
		((JSpinner.NumberEditor) leftImageIndexField.getEditor()).getFormat().setGroupingUsed(false);
		leftImageIndexField.setValue(1);
		leftImageIndexField.setBounds(110, 120, 40, 30);
		pane.add(leftImageIndexField);
		JLabel lLabel2 = new JLabel("枚目");
		lLabel2.setBounds(155, 120, 30, 30);
		pane.add(lLabel2);
		JLabel rLabel = new JLabel("右");
		rLabel.setBounds(220, 120, 30, 30);
		pane.add(rLabel);
		SpinnerNumberModel model2 = new SpinnerNumberModel(1, 1, 50, 1);
		rightImageIndexField = new JSpinner(model2);
		((JSpinner.NumberEditor) rightImageIndexField.getEditor()).getFormat().setGroupingUsed(false);
		// By default the first image goes on the left and the second on the right.
		rightImageIndexField.setValue(2);
		rightImageIndexField.setBounds(255, 120, 40, 30);
		pane.add(rightImageIndexField);
		JLabel rLabel2 = new JLabel("枚目");
		rLabel2.setBounds(300, 120, 30, 30);
		pane.add(rLabel2);

		optionLabel.setText("オプション");
		optionLabel.setBounds(5, 160, 70, 30);
		pane.add(optionLabel);
		// 合成後のファイル処理（なし / 合成 / 1枚目）
		ChangeRadio changeRadio = new ChangeRadio();
		optionLeaveFileGroup.add(radioNone);
		optionLeaveFileGroup.add(radioTwo);
		optionLeaveFileGroup.add(radioOne);
		// Changing the radio can enable or disable the logo button (see lockSelect).
		radioNone.addChangeListener(changeRadio);
		radioTwo.addChangeListener(changeRadio);
		radioOne.addChangeListener(changeRadio);
		radioNone.setBounds(75, 150, 65, 30);
		radioTwo.setBounds(140, 150, 65, 30);
		radioOne.setBounds(205, 150, 80, 30);
		pane.add(radioNone);
		pane.add(radioTwo);
		pane.add(radioOne);

		// サイズ変更
		JLabel sizeLabel = new JLabel("出力サイズ");
		sizeLabel.setBounds(75, 180, 300, 30);
		pane.add(sizeLabel);
		// Output size is 100..2000 px in steps of 50, default 1000.
		SpinnerNumberModel model3 = new SpinnerNumberModel(1000, 100, 2000, 50);
		sizeSpinner = new JSpinner(model3);
		((JSpinner.NumberEditor) sizeSpinner.getEditor()).getFormat().setGroupingUsed(false);
		sizeSpinner.setValue(1000);
		sizeSpinner.setBounds(170, 180, 70, 30);
		pane.add(sizeSpinner);
		JLabel pxLabel = new JLabel("px");
		pxLabel.setBounds(255, 180, 60, 30);
		pane.add(pxLabel);

		//明るさ操作
		JLabel bl = new JLabel("明るさ");
		bl.setBounds(75, 225, 300, 30);
		pane.add(bl);

		// The slider range is 1..5. setValue(0) is clamped by the slider model to the minimum of
		// 1, which getContrast maps to no brightness change.
		contrastSlider = new JSlider(1, 5);
		contrastSlider.setValue(0);
		contrastSlider.setPaintTicks(true);
		contrastSlider.setPaintLabels(true);
		contrastSlider.setPaintTrack(true);
		contrastSlider.setSnapToTicks(true);
		contrastSlider.setMajorTickSpacing(1);
		contrastSlider.setToolTipText("'1'の場合は、明るさの調整は行いません。");
		contrastSlider.setBounds(160, 225, 180, 50);
		pane.add(contrastSlider);

		// 実行ボタン
		JPanel buttonPanel = new JPanel();

		buttonPanel.add(makeButton);
		buttonPanel.add(makeSingleButton);
		buttonPanel.add(showImageButton);
		buttonPanel.setBounds(90, 290, 305, 40);
		pane.add(buttonPanel);

		getContentPane().add(pane, BorderLayout.CENTER);

		File nowPath = new File(Utility.HOME_PATH());
		filechooser = new JFileChooser(nowPath);
		filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}

	/**
	 * Maps the radio choice to the leave type passed to the composers: none gives 0, first image
	 * gives 1, composite gives 2. No radio is preselected, so with nothing chosen it also returns
	 * 0.
	 */
	private int getLeaveType() {
		int type = 0;
		if (radioNone.isSelected()) {
			type = 0;
		} else if (radioOne.isSelected()) {
			type = 1;
		} else if (radioTwo.isSelected()) {
			type = 2;
		}
		return type;
	}

	/**
	 * Single handler for the folder, compose, logo and check buttons. Contrast and leave type are
	 * read up front from the current controls but are used only by the two run branches.
	 */
	public void actionPerformed(ActionEvent event) {
		Object obj = event.getSource();

		float contrast = getContrast();
		int leaveType = getLeaveType();

		// Without a license nothing below runs.
		if (license) {
			if (obj == button) {
				int selected = filechooser.showOpenDialog(this);
				if (selected == JFileChooser.APPROVE_OPTION) {
					selectFile = filechooser.getSelectedFile();
					// The copy sits next to the source: choosing /data/brand gives
					// /data/brand_copy. Each run copies into this path again.
					dirTo = new File(selectFile.getParentFile().getAbsolutePath() + File.separator + selectFile.getName() + "_copy");
					folderTextField.setText(filechooser.getName(selectFile));
					if (!selectFile.exists()) {
						JOptionPane.showMessageDialog(this, "フォルダが存在しません。");
					}
				}
				lockSelect();
			}
			//--------------------------------------------------------------------
			// 実行ボタン
			//--------------------------------------------------------------------
			int size = (Integer) sizeSpinner.getValue();
			if (obj == makeButton || obj == makeSingleButton) {
				if (obj == makeButton) {
					// A spinner value of 1 becomes index 0.
					int leftIndex = (Integer) leftImageIndexField.getValue() - 1;
					int rightIndex = (Integer) rightImageIndexField.getValue() - 1;
					// ロゴ指定時は2枚目以降への配置を確認
					int response = JOptionPane.NO_OPTION;
					// Without a logo no question is asked. response stays NO_OPTION, so only the
					// double-image pass runs.
					if (logoFile != null) {
						response = JOptionPane.showConfirmDialog(ImgEffectTool.this, "2枚目以降の画像にもロゴを配置しますか？");
						// Cancelling or closing the dialog returns before anything is copied.
						if (response != JOptionPane.YES_OPTION && response != JOptionPane.NO_OPTION) {
							return;
						}
					}
					//==========================================================//
					// 合成画像ファイル作成
					//==========================================================//
					try {
						lock();
						// The composers receive dirTo, never selectFile, so every step below works
						// on the copied folder.
						FileUtility.directoryCopy(selectFile, dirTo);
						ComposeDoubleImg composer = new ComposeDoubleImg();
						composer.start(logoFile, dirTo, size, leaveType, contrast, leftIndex, rightIndex);

						// The extra logo pass runs only after YES, reusing the same copy and
						// contrast.
						if (response == JOptionPane.YES_OPTION) {
							ComposeSingleImg composer2 = new ComposeSingleImg();
							composer2.start(logoFile, dirTo, size, true, 1, 0, true, contrast);
						}
						JOptionPane.showMessageDialog(this, "完了しました。");

					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
					} finally {
						// Re-enables the controls whether the run succeeded or threw.
						unlock();
					}
				} else if (obj == makeSingleButton) {
					// 2枚目以降への配置を確認
					boolean isLeftRightImage = false;
					// Cancelling or closing the dialog returns before any copying happens.
					int response = JOptionPane.showConfirmDialog(ImgEffectTool.this, "2枚目以降の画像にもロゴを配置しますか？");
					if (response == JOptionPane.YES_OPTION || response == JOptionPane.NO_OPTION) {
						if (response == JOptionPane.YES_OPTION) {
							isLeftRightImage = true;
						}
					} else {
						return;
					}
					try {
						lock();
						FileUtility.directoryCopy(selectFile, dirTo);
						ComposeSingleImg composer = new ComposeSingleImg();
						// isLeftRightImage carries the dialog answer, while the leave type comes
						// from the radio.
						composer.start(logoFile, dirTo, size, true, 0, leaveType, isLeftRightImage, contrast);

						JOptionPane.showMessageDialog(this, "完了しました。");
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
					} finally {
						unlock();
					}
				}
			} else if (obj == showImageButton) {
				// Shows whatever is in dirTo. The button is enabled as soon as a valid folder is
				// chosen, even before any run.
				showImageFile(dirTo);
			}
		}
	}
	/**
	 * Shows a wait cursor and disables the folder and run buttons for the duration of a run. The
	 * check button is left as it is.
	 */
	private void lock() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		button.setEnabled(false);
		makeButton.setEnabled(false);
		makeSingleButton.setEnabled(false);
	}
	/**
	 * Re-enables the folder button and lets lockSelect decide the rest, so the run buttons come
	 * back only if their conditions still hold.
	 */
	private void unlock() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		button.setEnabled(true);
		lockSelect();
	}
	/**
	 * Central enable rule: nothing runs without an existing source folder. The logo button
	 * additionally needs an existing logo file and a leave type other than 2.
	 */
	private void lockSelect() {
		if (selectFile == null || !selectFile.exists()) {
			makeButton.setEnabled(false);
			makeSingleButton.setEnabled(false);
			showImageButton.setEnabled(false);
		} else {
			makeButton.setEnabled(true);
			showImageButton.setEnabled(true);
			if (getLeaveType() != 2 && logoFile != null && logoFile.exists()) {
				makeSingleButton.setEnabled(true);
			} else {
				makeSingleButton.setEnabled(false);
			}
		}
	}
	/**
	 * Keeps the button state in sync whenever the radio selection changes.
	 */
	class ChangeRadio implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			lockSelect();
		}
	}
	/**
	 * Linear map from slider position to contrast factor: 1 gives 1.0, 3 gives 1.10 and 5 gives
	 * 1.20.
	 */
	float getContrast() {
		//バーの値を取得
		int value = contrastSlider.getValue();
		return 1.0F + 0.05F * (value - 1);
	}

	/**
	 * Collects the images of every item folder found under selectedDir, in item order, then fills
	 * and shows the shared preview frame. If loading throws, the error is shown in a dialog and
	 * the frame stays hidden.
	 */
	public void showImageFile(File selectedDir) {
		List<File> imageFileList = new ArrayList<File>();
		List<File> itemDirList = ComposeBase.getItemDirList(selectedDir);
		for (File itemDir : itemDirList) {
			imageFileList.addAll(getItemImage(itemDir));
		}

		//=============================================================//
		// 出力して確認する
		//=============================================================//
		try {
			composeImageFrame.set(imageFileList);
			composeImageFrame.setVisible(true);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * １アイテムに対する画像を取得する
	 */
	public static List<File> getItemImage(File itemDir) {
		//===================================================================//
		// 画像指定エリア
		//===================================================================//
		List<File> imgList = new ArrayList<File>();
		// Orders files by plain String.compareTo on their names, which is case-sensitive and
		// lexicographic: 10.png sorts before 2.png.
		Comparator<File> fileSort = new Comparator<File>() {
			/** ファイル名で比較 */
			public int compare(File src, File target) {
				return src.getName().compareTo(target.getName());
			}
		};
		//合成元となる画像ファイルを準備
		File files[] = itemDir.listFiles();
		// listFiles returns null when itemDir is not a readable directory, so callers must pass an
		// existing folder. Only regular files whose name passes ComposeBase.isOutput or begins
		// with "zzz." are kept.
		for (File file : files) {
			if (file.isFile() && (ComposeBase.isOutput(file.getName()) || file.getName().startsWith("zzz."))) {
				imgList.add(file);
			}
		}
		//昇順にソート
		Collections.sort(imgList, fileSort);
		return imgList;
	}
}
