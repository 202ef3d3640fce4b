/*
 * Builds the fixed-position Swing window where the user picks a brand folder, an optional PNG
 * logo, a layout from layout.xml and output options, and then runs batch composition on a copy of
 * that folder. Settings are loaded at start-up from a properties file under the user's home and
 * are written back only after a run completes. The layout list is built once from the resource;
 * when the logo changes, each entry's preview image is redrawn, and updateLayout then shows the
 * selected preview. The compose and confirm buttons stay disabled until isReady finds a layout and
 * an existing folder. Compose also requires at least one subfolder before it copies the folder to
 * its _copy sibling and calls ComposeMain.
 */
package net.landenia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.garnobex.ComposeImageFrame;
import net.melvetec.FileUtility;
import net.melvetec.Utility;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles the folder, compose and confirm buttons itself; the logo, clear and layout buttons use
 * anonymous listeners.
 */
public class ImgMakerFrame extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Set by the pattern dialog or restored by name from settings; while it is null, isReady stays
	 * false.
	 */
	private LayoutInfo selectedLayout = null;
	/**
	 * Built once in loadSettingInfo; a logo change only replaces each entry's preview image, so
	 * the entries and selectedLayout remain the same objects.
	 */
	private List<LayoutInfo> layoutList = null;
	/**
	 * Brand folder picked by the user or restored from the path property; it may point to a folder
	 * that no longer exists.
	 */
	private File selectFile = null;
	/**
	 * Sibling of selectFile with a _copy suffix; both composition and the confirm view work on
	 * this copy, never on selectFile.
	 */
	private File dirTo = null;

	// プロパティファイル
	private File appFile = null;
	/**
	 * The same object is loaded and later stored, so keys that saveSettingInfo does not rewrite
	 * keep their loaded values.
	 */
	private Properties properties = new Properties();
	// フォルダ選択
	private JLabel folderLabel = new JLabel();
	private JTextField folderTextField = new JTextField();
	private JButton selectFolderBtn = new JButton("選択");
	/**
	 * Created after init so that it can open at the restored folder.
	 */
	private JFileChooser folderChooser = null;
	private JLabel templateImgLabel = new JLabel();
	// コントラストスライダー
	private JSlider contrastSlider = null;
	// ロゴ
	private File logoFile = null;
	private JTextField logoTextField = new JTextField();
	// 画像選択
	private ButtonGroup selectImgGroup = new ButtonGroup();
	/**
	 * The label of the selected button is saved as outType and matched against the buttons on
	 * load.
	 */
	private JRadioButton radioAllPtn = new JRadioButton("全ての組合せ");
	private JRadioButton radioAll = new JRadioButton("自動組合せ");
	/**
	 * When ticked, the comma-separated numbers in selectOutImgField limit which output images are
	 * produced.
	 */
	private JCheckBox checkOutImg = new JCheckBox("指定");
	private JTextField selectOutImgField = new JTextField();
	// 出力サイズ
	private JSpinner sizeSpinner = null;
	// ボタン
	private JButton composeBtn = new JButton("合成");
	private JButton confirmBtn = new JButton("確認");
	// サブ画面
	private SelectPatternFrame selectPatternFrame = null;
	private ComposeImageFrame composeImageFrame = null;
	// 合成後の画像ファイル処理方針
	private ButtonGroup optionLeaveFileGroup = new ButtonGroup();
	/**
	 * The labels are saved as the leave property, and getLeaveType maps them to 0, 2 or 1.
	 */
	private JRadioButton radioNone = new JRadioButton("なし");
	private JRadioButton radioComp = new JRadioButton("合成");
	private JRadioButton radioOne = new JRadioButton("1枚目");
	// ***************
	// 商品版ソフト　完全版はライセンスが必要
	// ***************
	private boolean license = false;

	/**
	 * All controls are built before init because loading settings writes into the fields, spinner,
	 * buttons and checkbox; layoutList must also exist before the pattern dialog and the preview
	 * are set up.
	 */
	public ImgMakerFrame(boolean isLicense) {
		this.license = isLicense;
		// Frameの設定
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		setBounds(10, 10, 380, 610);
		setTitle("こだわり画像加工ツール");
		setResizable(false);
		// 合成結果を表示するFrame
		composeImageFrame = new ComposeImageFrame();
		// ボタンにリスナーを設定
		selectFolderBtn.addActionListener(this);
		composeBtn.addActionListener(this);
		confirmBtn.addActionListener(this);
		// ボタンを乗せるPanel
		JPanel parentPanel = new JPanel();
		// With no layout manager, every component is placed only by the setBounds coordinates,
		// inside the fixed 380x610 frame.
		parentPanel.setLayout(null);

		String br = "";
		// 説明
		JLabel explainLabel = new JLabel("<html>ブランドフォルダーを選択してください" + br + "</html>");
		explainLabel.setBounds(5, 5, 350, 30);
		parentPanel.add(explainLabel);

		// フォルダーの場所を示す
		folderLabel.setText("フォルダー");
		folderLabel.setBounds(5, 40, 70, 30);
		parentPanel.add(folderLabel);
		// フォルダー名を表示
		folderTextField.setBounds(75, 40, 160, 30);
		folderTextField.setEditable(false);
		parentPanel.add(folderTextField);
		// 選択ボタン
		selectFolderBtn.setBounds(240, 40, 60, 30);
		parentPanel.add(selectFolderBtn);

		// ロゴの場所を示す
		JLabel logoLabel = new JLabel();
		logoLabel.setText("ロゴ");
		logoLabel.setBounds(5, 75, 70, 30);
		parentPanel.add(logoLabel);
		// ロゴファイル名を表示
		logoTextField.setBounds(75, 75, 160, 30);
		logoTextField.setEditable(false);
		parentPanel.add(logoTextField);

		// ロゴの選択ボタン
		JButton logoBtn = new JButton("選択");
		logoBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// ファイルの選択
				JFileChooser filechooser = new JFileChooser(logoFile);
				filechooser.setFileFilter(new FileNameExtensionFilter("PNGファイル(*.png)", "png"));
				int selected = filechooser.showOpenDialog(ImgMakerFrame.this);
				if (selected == JFileChooser.APPROVE_OPTION) {
					logoFile = filechooser.getSelectedFile();
					// Previews are redrawn with the new logo before the label refresh, because
					// updateLayout reads selectedLayout.bi.
					logoTextField.setText(filechooser.getName(logoFile));
					// ロゴの読み込み
					updateLayoutList();
					// テンプレートラベルの更新
					updateLayout();
				}
			}
		});
		logoBtn.setBounds(240, 75, 60, 30);
		parentPanel.add(logoBtn);
		// ロゴの消去ボタン
		JButton logoDeleteBtn = new JButton("ｸﾘｱ");
		logoDeleteBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With a null logo the previews are redrawn without one, and the next save removes
				// the logo key.
				logoFile = null;
				logoTextField.setText("");
				updateLayoutList();
				updateLayout();
			}
		});
		logoDeleteBtn.setBounds(305, 75, 60, 30);
		parentPanel.add(logoDeleteBtn);

		// 説明
		JLabel explainTemplate = new JLabel();
		explainTemplate.setText("レイアウト");
		explainTemplate.setBounds(5, 115, 70, 30);
		parentPanel.add(explainTemplate);
		// テンプレートラベルの設定
		templateImgLabel.setBounds(80, 115, 150, 150);
		parentPanel.add(templateImgLabel);

		// 選択ボタン
		JButton selectTemplateBtn = new JButton("選択");
		selectTemplateBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// フォルダーチョイスファイルが選択されてなければ、ロック
				lockForSelect();
				// 選択の処理
				selectPatternFrame.set(layoutList);
				// Because the dialog is modal, setVisible blocks until it closes, so the chosen
				// layout can be read right afterwards.
				selectPatternFrame.setModal(true);
				selectPatternFrame.setSelectedLayout(selectedLayout);
				selectPatternFrame.setVisible(true);
				// A null result keeps the previous selection and preview.
				if (selectPatternFrame.getSelectedLayout() != null) {
					selectedLayout = selectPatternFrame.getSelectedLayout();
					updateLayout();
				}
				// 準備ができた場合は、ロックを外す。
				if (isReady()) {
					unlockForSelect();
				}
			}
		});
		selectTemplateBtn.setBounds(240, 115, 60, 30);
		parentPanel.add(selectTemplateBtn);

		// 出力画像の選択
		JLabel explainSelectImg = new JLabel("出力画像");
		explainSelectImg.setBounds(5, 280, 70, 30);
		parentPanel.add(explainSelectImg);
		// 全パターン、自動、の選択ボタン
		selectImgGroup.add(radioAllPtn);
		selectImgGroup.add(radioAll);
		radioAllPtn.setBounds(80, 280, 120, 30);
		radioAll.setBounds(210, 280, 100, 30);
		parentPanel.add(radioAllPtn);
		parentPanel.add(radioAll);
		// 指定出力
		checkOutImg.setBounds(80, 320, 60, 30);
		parentPanel.add(checkOutImg);
		selectOutImgField.setBounds(140, 320, 200, 30);
		parentPanel.add(selectOutImgField);
		// This default is replaced on load when selectOutImg was saved.
		selectOutImgField.setText("0,1,2,3,4");
		selectOutImgField.setToolTipText("'0,1,2,3,4と出力した番号を指定してください。");

		// 明るいさスライダー
		JLabel explainLabel2 = new JLabel("オプション");
		explainLabel2.setBounds(5, 360, 70, 30);
		parentPanel.add(explainLabel2);
		JLabel contrastLabel = new JLabel("明るさ");
		contrastLabel.setBounds(85, 370, 300, 30);
		parentPanel.add(contrastLabel);
		contrastSlider = new JSlider(1, 5);
		// Zero is below the minimum, so the model holds 1 instead; getContrast maps 1 to a factor
		// of 1.0.
		contrastSlider.setValue(0);
		contrastSlider.setPaintTicks(true);
		contrastSlider.setPaintLabels(true);
		contrastSlider.setPaintTrack(true);
		contrastSlider.setSnapToTicks(true);
		contrastSlider.setMajorTickSpacing(1);
		contrastSlider.setToolTipText("'1'の場合は、明るさの調整は行いません。");
		contrastSlider.setBounds(170, 370, 180, 50);
		parentPanel.add(contrastSlider);
		// 出力サイズ
		JLabel explainSizeLabel = new JLabel("出力サイズ");
		explainSizeLabel.setBounds(85, 430, 100, 30);
		parentPanel.add(explainSizeLabel);
		// Starts at 1000 px and steps by 50 between 100 and 2000.
		sizeSpinner = new JSpinner(new SpinnerNumberModel(1000, 100, 2000, 50));
		((JSpinner.NumberEditor) sizeSpinner.getEditor()).getFormat().setGroupingUsed(false);
		sizeSpinner.setValue(1000);
		sizeSpinner.setBounds(170, 430, 80, 30);
		parentPanel.add(sizeSpinner);
		JLabel sizeSpinnerLabel = new JLabel("px");
		sizeSpinnerLabel.setBounds(260, 430, 100, 30);
		parentPanel.add(sizeSpinnerLabel);

		// On load, なし is selected first, then the saved label if one matches.
		optionLeaveFileGroup.add(radioNone);
		optionLeaveFileGroup.add(radioComp);
		optionLeaveFileGroup.add(radioOne);
		radioNone.setBounds(85, 500, 65, 30);
		radioComp.setBounds(150, 500, 65, 30);
		radioOne.setBounds(220, 500, 80, 30);
		parentPanel.add(radioNone);
		parentPanel.add(radioComp);
		parentPanel.add(radioOne);
		// 書き出しボタン
		JPanel btnPanel = new JPanel();
		btnPanel.add(composeBtn);
		btnPanel.add(confirmBtn);
		btnPanel.setBounds(120, 530, 295, 40);

		parentPanel.add(btnPanel);
		getContentPane().add(parentPanel, BorderLayout.CENTER);

		// 初期化
		init();

		// フォルダーチューザーの準備
		folderChooser = new JFileChooser(selectFile);
		// dirTo is derived here only when a folder was restored; otherwise it stays null until the
		// user picks one.
		if (selectFile != null) {
			dirTo = new File(
					selectFile.getParentFile().getAbsolutePath()
					+ File.separator
					+ selectFile.getName()
					+ "_copy");
		}
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// 選択パターン画面の準備
		selectPatternFrame = new SelectPatternFrame();
		// The dialog receives the same list that updateLayoutList later changes in place.
		selectPatternFrame.set(layoutList);
		updateLayout();
		if (isReady() == false) {
			lockForSelect();
		}
		// Without a licence, a web page opens at start-up and again on each compose attempt.
		if (isLicense == false) {
			Utility.openURI("http://tool-vendor.example/product/?p=255");
		}
	}

	/**
	 * 初期化処理
	 */
	private void init() {
		// Any failure, including the RuntimeException thrown by loadSettingInfo, is shown in a
		// dialog, and the constructor then carries on.
		try {
			// 1. プロパティーファイルの読み込み
			File homePathFile = new File(HOME_PATH());
			// Settings live in <home>/.img_maker/img_maker, and the folder is created on first
			// run.
			File settingFileFolder = new File(homePathFile.getAbsolutePath() + File.separator + ".img_maker");
			if (!settingFileFolder.exists()) {
				settingFileFolder.mkdirs();
			}
			// プロパティファイルの準備
			appFile = new File(settingFileFolder.getAbsolutePath() + File.separator + "img_maker");
			// 2. プロパティの適用
			loadSettingInfo();

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
		}

	}

	public static String HOME_PATH() {
		// File drops the trailing separator, so init's getAbsolutePath plus separator yields a
		// single separator.
		return System.getProperty("user.home") + File.separator;
	}

	/**
	 * セッティングファイルの読み込み、反映
	 */
	private void loadSettingInfo() {
		try {
			// テンプレートのリストロード
			layoutList = getLayoutList();

			// 設定ファイルが存在しない場合は、次回に備える
			if (appFile.exists() == false) {
				// Without a file, both radio groups stay unselected, so getLeaveType falls back to
				// 0 and composeAll is false.
				return;
			}

			// セッティングファイルの読み込み
			try (FileInputStream in = new FileInputStream(appFile)) {
				properties.load(in);
			}
			// 過去のパス
			String path = properties.getProperty("path");
			if (path != null) {
				// The path is applied without an existence check; isReady performs that check
				// later.
				selectFile = new File(path);
				folderTextField.setText(selectFile.getName());
			}
			// 過去のロゴ
			String logoPath = properties.getProperty("logo");
			if (logoPath != null) {
				logoFile = new File(logoPath);
				logoTextField.setText(logoFile.getName());
				// Previews are rebuilt here because getLayoutList ran before logoFile was known.
				updateLayoutList();
			}
			// サイズ
			String sizeStr = properties.getProperty("size");
			if (sizeStr != null) {
				// A non-numeric value throws, the remaining settings are skipped, and the error
				// becomes a generic RuntimeException.
				sizeSpinner.setValue(Integer.valueOf(sizeStr));
			} else {
				sizeSpinner.setValue(1000);
			}
			// レイアウト
			String layoutName = properties.getProperty("layout");
			if (layoutName != null) {
				// Layouts are matched by name, so a renamed or removed layout leaves
				// selectedLayout null.
				LayoutInfo layout = getLayout(layoutName);
				if (layout != null) {
					selectedLayout = layout;
				}
			}
			// ファイルの処理
			String leaveStr = properties.getProperty("leave");
			// なし is the default, overridden by a button whose label equals the saved text.
			radioNone.setSelected(true);
			if (leaveStr != null) {
				Enumeration<AbstractButton> enu = optionLeaveFileGroup.getElements();
				while (enu.hasMoreElements()) {
					AbstractButton btn = enu.nextElement();
					if (btn.getText().equals(leaveStr)) {
						btn.setSelected(true);
					}
				}
			}
			// 出力対象
			String outTypeStr = properties.getProperty("outType");
			// 自動組合せ is the default output target.
			radioAll.setSelected(true);
			if (outTypeStr != null) {
				Enumeration<AbstractButton> enu = selectImgGroup.getElements();
				while (enu.hasMoreElements()) {
					AbstractButton btn = enu.nextElement();
					if (btn.getText().equals(outTypeStr)) {
						btn.setSelected(true);
					}
				}
			}
			// 指定出力画像
			String checkOutImgStr = properties.getProperty("checkOutImg");
			if (checkOutImgStr != null) {
				// Only the presence of the key matters; its stored value is empty.
				checkOutImg.setSelected(true);
			}
			// 出力画像パターン名の復元
			String selectOutImgStr = properties.getProperty("selectOutImg");
			if (selectOutImgStr != null) {
				selectOutImgField.setText(selectOutImgStr);
			}
		} catch (Exception e) {
			throw new RuntimeException("アプリデータファイル読み込みに失敗しました");
		}
	}

	/**
	 * セッティングファイルの作成
	 */
	private void saveSettingInfo() {
		// Any failure becomes a RuntimeException, and the caller's catch shows its message.
		try {
			// フォルダーの保存
			if (selectFile != null && selectFile.exists()) {
				properties.setProperty("path", selectFile.getAbsolutePath());
			}
			// ロゴの保存
			if (logoFile != null && logoFile.exists()) {
				// Unlike path, the logo key is removed when the file is gone, so it is not
				// restored next time.
				properties.setProperty("logo", logoFile.getAbsolutePath());
			} else {
				properties.remove("logo");
			}
			// サイズ
			if (sizeSpinner != null && sizeSpinner.getValue() != null) {
				properties.setProperty("size", String.valueOf(sizeSpinner.getValue()));
			}

			// 選択テンプレート
			if (selectedLayout != null) {
				properties.setProperty("layout", selectedLayout.getName());
			}
			// ファイルの処理
			Enumeration<AbstractButton> leaveEnu = optionLeaveFileGroup.getElements();
			while (leaveEnu.hasMoreElements()) {
				AbstractButton btn = leaveEnu.nextElement();
				if (btn.isSelected()) {
					properties.setProperty("leave", btn.getText());
				}
			}
			// 出力対象
			Enumeration<AbstractButton> selectImgEnu = selectImgGroup.getElements();
			while (selectImgEnu.hasMoreElements()) {
				AbstractButton btn = selectImgEnu.nextElement();
				if (btn.isSelected()) {
					properties.setProperty("outType", btn.getText());
				}
			}
			// チェックボックスの保存
			if (checkOutImg.isSelected()) {
				// Load tests only whether this key exists.
				properties.setProperty("checkOutImg", "");
			} else {
				properties.remove("checkOutImg");
			}
			// 出力メイン画像
			if (selectOutImgField == null) {
				properties.setProperty("selectOutImg", "");
			} else {
				properties.setProperty("selectOutImg", selectOutImgField.getText());
			}
			// プロパティファイルの保存
			try (FileOutputStream out = new FileOutputStream(appFile)) {
				// Overwrites the file with the full property set under a comment header.
				properties.store(out, "Comments");
			}
		} catch (Exception e) {
			throw new RuntimeException("アプリデータファイル読み込みに失敗しました");
		}
	}

	/**
	 * 名前からレイアウトの取得
	 * 
	 * @param name
	 * @return 該当するレイアウト、なければnull
	 */
	public LayoutInfo getLayout(String name) {
		// Linear search by exact name; with duplicates, the first match wins.
		for (LayoutInfo layout : layoutList) {
			if (layout.name.equals(name)) {
				return layout;
			}
		}
		return null;
	}

	/**
	 * 選択画像の登録
	 */
	private void updateLayout() {
		// With no selection, the label keeps its current icon.
		if (selectedLayout != null) {
			ImageIcon icon = new ImageIcon();
			// bi is the preview made by getLayoutImg, 150 px high.
			icon.setImage(selectedLayout.bi);
			templateImgLabel.setIcon(icon);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == selectFolderBtn) {
			// フォルダーチョイスファイルが選択されてなければ、ロック
			lockForSelect();

			int selected = folderChooser.showOpenDialog(this);
			if (selected == JFileChooser.APPROVE_OPTION) {
				selectFile = folderChooser.getSelectedFile();
				// The copy target is derived again from the chosen folder, e.g. /data/brand
				// becomes /data/brand_copy.
				dirTo = new File(selectFile.getParentFile().getAbsolutePath() + File.separator + selectFile.getName() + "_copy");
				folderTextField.setText(folderChooser.getName(selectFile));
				// A folder that does not exist is kept with only a warning, and isReady then stays
				// false.
				if (selectFile.exists() == false) {
					JOptionPane.showMessageDialog(this, "フォルダが存在しません。");
				}
			}

			// 準備ができた場合は、ロックを外す。
			if (isReady()) {
				unlockForSelect();
			}

		} else if (src == composeBtn) {
			try {
				// ライセンスなし
				if (this.license == false) {
					Utility.openURI("http://tool-vendor.example/product/?p=255");
					return;
				}
				// メイン処理
				lock();
				// オプション値の切り出し
				int leaveType = getLeaveType();
				int imgSize = (Integer) sizeSpinner.getValue();
				float contrastRate = getContrast();
				// 正当チェック
				String error = "<html><body>商品フォルダではなく、ブランドフォルダを選択して下さい。"
						+ "<br/>"
						+ "詳しくはマニュアルをご確認下さい。" + "</body></html>";
				boolean result = false;

				// 選択ボタンを押された段階でフォルダ通知済み。
				if (selectFile != null && selectFile.exists()) {
					result = true;
				}
				// 結果計算
				if (result) {
					result = false;
					// The second check requires at least one subdirectory, so a folder holding
					// only files fails.
					File[] inFiles = selectFile.listFiles();
					for (File inFile : inFiles) {
						// サブフォルダーがあればブランドフォルダとみなす
						if (inFile.isDirectory()) {
							result = true;
							break;
						}
					}
				}

				// 正当性チェック
				if (result == false) {
					// On failure a dialog is shown and a help page opens; no copy is made.
					JOptionPane.showMessageDialog(this, error, "エラー", JOptionPane.ERROR_MESSAGE);
					Utility.openURI("http://goo.gl/Iv2IqW");
					return;
				}
				// 選択された画像を指定する。

				int[] selectedImgs = {};
				// An empty array is passed on when the box is unticked or the field is empty.
				if (checkOutImg.isSelected()) {
					String selectStr = selectOutImgField.getText();
					if (selectStr != null && selectStr.equals("") == false) {
						List<Integer> selectImgList = new ArrayList<Integer>();
						String[] selectStrs = selectStr.split(",");
						for (String str : selectStrs) {
							try {
								// Each token is parsed exactly as written, and failures are
								// dropped silently: "0, 1,x,3" splits into "0", " 1", "x", "3" and
								// yields [0, 3].
								int num = Integer.parseInt(str);
								selectImgList.add(num);
							} catch (NumberFormatException e1) {
							}
						}
						// Copies in the same order and keeps duplicates.
						selectedImgs = new int[selectImgList.size()];
						for (int i = 0; i < selectImgList.size(); i++) {
							selectedImgs[i] = selectImgList.get(i);
						}
					}

				}

				// 全て組合せかどうか
				boolean composeAll = radioAllPtn.isSelected();

				// 画像の生成実行
				// 選択されたフォルダーをコピーする。
				FileUtility.directoryCopy(selectFile, dirTo);
				// コピーされたフォルダに対して実行
				ComposeMain main = new ComposeMain();
				// エラー出力
				main.setLogger(dirTo);
				// 合成
				main.composeImageBatch(composeAll, dirTo, logoFile, selectedLayout, leaveType, imgSize, contrastRate, selectedImgs);
				JOptionPane.showMessageDialog(this, "完了しました。");
				// ファイルセッティングの記録
				saveSettingInfo();

			} catch (Exception ex) {
				// Any exception ends in an error dialog with its message, and finally still
				// re-enables the buttons.
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, ex.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			} finally {
				unlock();
			}
		} else if (src == confirmBtn) {
			// Shows images under dirTo, which can hold results of a run from an earlier session,
			// because dirTo is derived from the restored folder.
			showImgFile(dirTo);
		}

	}

	/**
	 * 内部処理のロック
	 */
	private void lock() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Confirm and the logo and layout buttons stay enabled during the run.
		selectFolderBtn.setEnabled(false);
		composeBtn.setEnabled(false);
	}

	/**
	 * 内部処理のロック解除
	 */
	private void unlock() {
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		selectFolderBtn.setEnabled(true);
		composeBtn.setEnabled(true);
	}

	/**
	 * 選択の前のロック
	 */
	private void lockForSelect() {
		composeBtn.setEnabled(false);
		confirmBtn.setEnabled(false);
	}

	/**
	 * 合成の準備ができているかどうか
	 * 
	 * @return レイアウトと既存フォルダーが選択済みならtrue
	 */
	private boolean isReady() {
		// Existence is checked on every call, so a folder deleted after selection makes this
		// false.
		return (selectedLayout != null && selectFile != null && selectFile.exists());
	}

	/**
	 * 選択の前のロック解除
	 */
	private void unlockForSelect() {
		composeBtn.setEnabled(true);
		confirmBtn.setEnabled(true);
	}

	/**
	 * 結果の画像の確認
	 * 
	 * @param dirTo
	 */
	public void showImgFile(File dirTo) {
		// Collects output images one level deep: each subfolder adds its own name-sorted list, in
		// the order listFiles returns the folders.
		System.out.println(dirTo.getAbsolutePath());

		List<File> imgList = new ArrayList<File>();
		File[] inFiles = dirTo.listFiles();
		// 合成前でコピー先がまだない場合は空の一覧
		if (inFiles == null) {
			inFiles = new File[0];
		}
		for (File inFile : inFiles) {
			// 商品フォルダーごとに画像を集める
			if (inFile.isDirectory()) {
				imgList.addAll(getItemImg(inFile));
			}
		}
		try {
			// Errors from the viewer are shown in a dialog rather than thrown.
			composeImageFrame.set(imgList);
			composeImageFrame.setVisible(true);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * 本体フォルダ以下の画像の取得
	 * 
	 * @param productDir
	 * @return 名前順の出力画像
	 */
	public static List<File> getItemImg(File productDir) {
		List<File> imgList = new ArrayList<File>();
		Comparator<File> comp = new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Plain case-sensitive String order, not numeric: img10 sorts before img2.
				return f1.getName().compareTo(f2.getName());
			}
		};
		// 出力名が画像ファイル
		for (File f : productDir.listFiles()) {
			// Only files directly inside productDir are kept; the isFile test skips subfolders.
			if (f.isFile() && isOutImg(f)) {
				imgList.add(f);
			}
		}
		Collections.sort(imgList, comp);
		return imgList;
	}

	/**
	 * 出力画像かどうか
	 * 
	 * @param f
	 * @return 出力画像ならtrue
	 */
	private static boolean isOutImg(File f) {
		// Accepts names that ComposeMain.isOutput reports as output, plus any name starting with
		// zzz.
		return ComposeMain.isOutput(f.getName()) || f.getName().startsWith("zzz.");
	}

	/**
	 * 出力レイアウトの取得
	 * 
	 * @return レイアウト一覧
	 * @throws IOException
	 */
	public List<LayoutInfo> getLayoutList() throws IOException {
		// ロゴ画像
		BufferedImage logoBi = null;
		// The logo is read only when the file exists; otherwise previews are drawn without it.
		if (logoFile != null && logoFile.exists()) {
			logoBi = ImageIO.read(logoFile);
		}
		// 切取枠作成
		List<LayoutInfo> layoutList = new ArrayList<LayoutInfo>();
		// ドキュメントの読み込み
		InputStream in = ImgMakerFrame.class.getResourceAsStream("layout.xml");
		// レイアウト要素の切り出し
		NodeList pNodeList = XmlUtil.parseFile(in).getElementsByTagName("p");
		// layout.xml is resolved relative to this class's package; each p element becomes one
		// LayoutInfo, in document order, with its preview drawn at once.
		for (int i = 0; i < pNodeList.getLength(); i++) {
			Element pElem = (Element) pNodeList.item(i);
			LayoutInfo layout = new LayoutInfo(pElem);
			layout.bi = getLayoutImg(layout, logoBi);
			layoutList.add(layout);
		}
		return layoutList;
	}

	/**
	 * レイアウト画像を更新
	 */
	public void updateLayoutList() {
		// ロゴ画像
		BufferedImage logo = null;
		if (logoFile != null && logoFile.exists()) {
			try {
				// A read failure only prints a trace and leaves logo null, so the previews are
				// redrawn without a logo.
				logo = ImageIO.read(logoFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 切取枠作成
		for (LayoutInfo layout : layoutList) {
			// Replaces each preview in place; the list and its entries stay the same objects.
			layout.bi = getLayoutImg(layout, logo);
		}
	}

	/**
	 * レイアウト画像の取得
	 * 
	 * @param layout
	 * @param logo
	 * @return 高さ150pxのプレビュー画像
	 */
	public BufferedImage getLayoutImg(LayoutInfo layout, BufferedImage logo) {
		// Draws on a 1000 x 1000 white canvas, and setSize scales each region to it before x, y, w
		// and h are read.
		int size = 1000;
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_BGR);
		Graphics g = bi.getGraphics();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.white);
		g2.fillRect(0, 0, size, size);

		// 切り出し位置描写
		for (LayoutImgInfo img : layout.getAllList()) {
			img.setSize(size);
			Rectangle rect = new Rectangle();
			rect.setRect(img.x, img.y, img.w, img.h);
			g2.setColor(img.color);
			g2.fill(rect);
			g2.setColor(Color.BLACK);
			Font font = new Font(Font.SANS_SERIF, Font.BOLD, 90);
			g2.setFont(font);

			// The label sits a quarter of the way across and halfway down: a 500x400 region at
			// (0,0) is labelled at (125,200). Regions at most 200 wide start at the left edge, and
			// regions at most 200 high put it 75 px below the top, which suits the 90 pt font.
			int fdrawX = img.x + img.w / 4;
			int fdrawY = img.y + img.h / 2;
			if (img.w <= 200) {
				fdrawX = img.x;
			}
			if (img.h <= 200) {
				fdrawY = img.y + 75;
			}
			g.drawString(img.name, fdrawX, fdrawY);
		}

		// ロゴの描写
		g2.drawImage(logo, 0, 0, null);
		// Shrunk to a height of 150 to fit the 150 x 150 template label.
		return ResizeImage.resizeHeight(bi, 150);
	}

	/**
	 * 合成後の処理オプションの取得
	 * 
	 * @return 0:なし 1:1枚目 2:合成
	 */
	private int getLeaveType() {
		// なし maps to 0, 1枚目 to 1 and 合成 to 2; with nothing selected the result is 0.
		if (radioNone.isSelected()) {
			return 0;
		} else if (radioOne.isSelected()) {
			return 1;
		} else if (radioComp.isSelected()) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * コントラストを画面からコンバージョンして渡す。
	 * 
	 * @return 1目盛りにつき0.05ずつ増える倍率
	 */
	float getContrast() {
		int intContrast = contrastSlider.getValue();
		// Slider positions 1 to 5 become 1.0, 1.05, 1.10, 1.15 and 1.20; for example, 3 gives 1 +
		// 0.05 * 2 = 1.10.
		float contrast = 1f + 0.05f * (intContrast - 1);
		return contrast;
	}

}
