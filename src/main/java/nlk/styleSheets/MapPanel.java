/*
 * Builds and drives a style-sheet panel for map-wide settings: background color, an optional size
 * restriction, and a background image with its draw mode, origin and scale. The constructor
 * creates the controls and layoutPanel arranges them. setAttributes copies a map's values into the
 * controls on the Swing event thread. commitStyleChange turns a control event into one or more map
 * attribute writes on a worker thread, then refreshes the panel through setAttributes. Between
 * these calls the current values live as client properties on the controls: a Dimension for the
 * size restriction, a Point for the origin, a Dimension for the scales, and the icon and draw mode
 * on the image button.
 */
package nlk.styleSheets;

import core.base.Core;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.resourceManager.GetPlaceInfoEvt;
import nlk.event.resourceManager.GetPlaceInfoRepEvt;
import nlk.util.CMapComponent;
import nlk.util.ColorPickerButton;
import nlk.util.FolderFetcher;
import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * The action listener, dialog font, string bundle, style module and helpers such as fixUpButton
 * are not declared here and come from the StylePanel hierarchy.
 */
public class MapPanel
    extends StylePanel
{
	/**
	 * Background color picker; commitStyleChange reads its _currentColor field directly as the
	 * color to commit.
	 */
	private ColorPickerButton _backColorBtn;

	/**
	 * Its "style" client property holds the restricted width and height as a Dimension, where 0
	 * means unset.
	 */
	private JCheckBox _restrictSize;

	/**
	 * Empty text in either field commits as 0, which clears both sides of the restriction.
	 */
	private JTextField _restrictedWidth, _restrictedHeight;

	/**
	 * Only _xOrigin carries the "style" client property, a single Point that holds both origin
	 * coordinates.
	 */
	private JTextField _xOrigin, _yOrigin;

	/**
	 * Only _horizontalScale carries the "style" client property, a Dimension whose width is the
	 * horizontal and height the vertical percentage.
	 */
	private JTextField _horizontalScale, _verticalScale;

	/**
	 * Builds every control, hooks each to the inherited action listener, then lays them out; the
	 * texts set here are only initial values until setAttributes runs.
	 */
	public MapPanel(StyleSheetMod styleMod) {
		super(styleMod);

		try {
			// create the components and listen to their events
			String iconPath = _i18n.getString("icons");
			// The origin and scale fields are built after this try block, so they exist even when
			// an icon load throws ImageNotFoundXcp.
			_backColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, iconPath
				+ "fillColor.gif"), new ExtColor(Color.WHITE));
			fixUpButton(_backColorBtn, _i18n.getString("SelectBackgroundColor"));

			// Starts unchecked; setAttributes checks it only when both restricted sides are
			// positive.
			_restrictSize = new JCheckBox(_i18n.getString("RestrictMapSize"), false);
			_restrictSize.setBorder(null);
			_restrictSize.setFont(_dlgFont);
			_restrictSize.setOpaque(false);
			_restrictSize.addActionListener(_actionListener);

			_restrictedWidth = new JTextField(3);
			_restrictedWidth.setFont(_dlgFont);
			_restrictedWidth.addActionListener(_actionListener);
			_restrictedWidth.setHorizontalAlignment(SwingConstants.RIGHT);
			_restrictedWidth.setText("");

			_restrictedHeight = new JTextField(3);
			_restrictedHeight.setFont(_dlgFont);
			_restrictedHeight.addActionListener(_actionListener);
			_restrictedHeight.setHorizontalAlignment(SwingConstants.RIGHT);
			_restrictedHeight.setText("");

			// _addImg and _removeImg are swapped on _backImageBtn to show whether a background
			// image is currently set.
			_addImg = ImageLoader.getImageAsImageIcon(this, iconPath + "addImg.gif");
			_removeImg = ImageLoader.getImageAsImageIcon(this, iconPath + "removeImg.gif");
			_backImageBtn = new JButton(_addImg);
			fixUpButton(_backImageBtn, _i18n.getString("SetBackground"));

			// Two picker entries, each pairing an icon and tooltip with the draw-mode value that
			// is committed when the entry is chosen.
			IconButtonInfo[] iconButtonInfo = new IconButtonInfo[2];
			for (int i = 0; i < 2; i++)
				iconButtonInfo[i] = new IconButtonInfo();
			iconButtonInfo[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconPath
				+ "originalImg.gif");
			iconButtonInfo[1].buttonIcon = ImageLoader
				.getImageAsImageIcon(this, iconPath + "tileImgMap.gif");

			// background draw modes: 5 = not tiled, 2 = tiled
			iconButtonInfo[0].value = new Integer(5);
			iconButtonInfo[1].value = new Integer(2);

			iconButtonInfo[0].toolTip = _i18n.getString("NonTiledBackground");
			iconButtonInfo[1].toolTip = _i18n.getString("TiledBackground");

			// the picker initially shows the non-tiled icon
			ImageIcon nonTiledIcon = iconButtonInfo[0].buttonIcon;
			// The 5 matches the non-tiled entry's value, which is also the mode commitStyleChange
			// falls back to for a new image.
			_imageModePickerBtn = new IconPickerButton(iconButtonInfo, 5, nonTiledIcon);
			fixUpButton(_imageModePickerBtn, null);

			_centerImageOnNodesBtn = new JButton(ImageLoader.getImageAsImageIcon(this, iconPath
				+ "centerImg.gif"));
			fixUpButton(_centerImageOnNodesBtn, _i18n.getString("CenterBackgroundOnMap"));
			_scaleImageToNodesBtn = new JButton(ImageLoader.getImageAsImageIcon(this, iconPath
				+ "scaleImgFit.gif"));
			fixUpButton(_scaleImageToNodesBtn, _i18n.getString("ScaleBackgroundToMap"));
			_moveScaleImageBtn = new JButton(ImageLoader.getImageAsImageIcon(this, iconPath
				+ "repositionImg.gif"));
			fixUpButton(_moveScaleImageBtn, _i18n.getString("ManuallyRepositionBackground"));
		}
		catch (ImageNotFoundXcp xcp) {
			xcp.printStackTrace();
		}

		// Origin starts at 0,0 and scales at 100 percent, the same values a newly chosen
		// background image resets to.
		_xOrigin = new JTextField(3);
		_xOrigin.addActionListener(_actionListener);
		_xOrigin.setHorizontalAlignment(SwingConstants.RIGHT);
		_xOrigin.setText("0");
		_yOrigin = new JTextField(3);
		_yOrigin.addActionListener(_actionListener);
		_yOrigin.setHorizontalAlignment(SwingConstants.RIGHT);
		_yOrigin.setText("0");
		_horizontalScale = new JTextField(3);
		_horizontalScale.addActionListener(_actionListener);
		_horizontalScale.setHorizontalAlignment(SwingConstants.RIGHT);
		_horizontalScale.setText("100");
		_verticalScale = new JTextField(3);
		_verticalScale.addActionListener(_actionListener);
		_verticalScale.setHorizontalAlignment(SwingConstants.RIGHT);
		_verticalScale.setText("100");

		layoutPanel();
	}

	/**
	 * Stacks a top row, with the color box beside the size-restriction box, above a titled
	 * background-image box, then adds stretchable space so both stay at the top.
	 */
	public void layoutPanel() {
		JLabel label;

		this.setLayout(new BorderLayout());

		Box vbox = Box.createVerticalBox();

		this.add(vbox);

		Box hbox = Box.createHorizontalBox();

		vbox.add(hbox);

		// the color box
		Box colorBox = Box.createVerticalBox();

		colorBox
			.setBorder(new MyAATitledBorder(new EtchedBorder(), _i18n
				.getString("colorLabel"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont));
		colorBox.add(createExpandingVerticalSpace());
		colorBox.add(_backColorBtn);
		colorBox.add(createExpandingVerticalSpace());

		hbox.add(colorBox);

		// the restrict size box
		Box restrictSizeBox = Box.createVerticalBox();

		restrictSizeBox
			.setBorder(new MyAATitledBorder(new EtchedBorder(), _i18n
				.getString("RestrictMapSizeTitle"), TitledBorder.LEFT,
				TitledBorder.TOP, _dlgFont));

		// pack checkbox in a FlowLayout panel
		JPanel fLayPan = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fLayPan.setOpaque(false);
		fLayPan.add(_restrictSize);
		restrictSizeBox.add(fLayPan);

		// Maximum sizes keep the horizontal Box from stretching the fields across the whole row.
		_restrictedWidth.setMaximumSize(new Dimension(80, 20));
		_restrictedHeight.setMaximumSize(new Dimension(80, 20));
		Box hbox3 = Box.createHorizontalBox();

		label = new JLabel(_i18n.getString("RestrictMapWidth"));
		label.setFont(_dlgFont);
		hbox3.add(label);
		hbox3.add(Box.createHorizontalStrut(4));
		hbox3.add(_restrictedWidth);
		hbox3.add(Box.createHorizontalStrut(5));
		label = new JLabel(_i18n.getString("RestrictMapHeight"));
		label.setFont(_dlgFont);
		hbox3.add(label);
		hbox3.add(Box.createHorizontalStrut(4));
		hbox3.add(_restrictedHeight);

		restrictSizeBox.add(hbox3);

		hbox.add(restrictSizeBox);

		// the image buttons
		Box hbox4 = Box.createHorizontalBox();

		hbox4.add(Box.createHorizontalGlue());
		hbox4.add(_backImageBtn);
		hbox4.add(Box.createHorizontalStrut(5));
		hbox4.add(new JSeparator(SwingConstants.VERTICAL));
		hbox4.add(Box.createHorizontalStrut(5));
		hbox4.add(_imageModePickerBtn);
		hbox4.add(Box.createHorizontalStrut(5));
		hbox4.add(new JSeparator(SwingConstants.VERTICAL));
		hbox4.add(Box.createHorizontalStrut(5));
		hbox4.add(_centerImageOnNodesBtn);
		hbox4.add(_scaleImageToNodesBtn);
		hbox4.add(_moveScaleImageBtn);
		hbox4.add(Box.createHorizontalGlue());

		Box hbox5 = Box.createHorizontalBox();

		_xOrigin.setMaximumSize(new Dimension(80, 20));
		_yOrigin.setMaximumSize(new Dimension(80, 20));
		// Two-row grids placed side by side line the X and Y labels up with their fields.
		JPanel tmpPanel = new JPanel();
		tmpPanel.setOpaque(false);
		tmpPanel.setLayout(new GridLayout(2, 1));
		label = new JLabel("X");
		label.setFont(_dlgFont);
		// Both labels are capped at the X label's preferred size.
		Dimension dim = label.getPreferredSize();
		label.setMaximumSize(dim);
		tmpPanel.add(label);
		label = new JLabel("Y");
		label.setFont(_dlgFont);
		label.setMaximumSize(dim);
		tmpPanel.add(label);
		hbox5.add(tmpPanel);

		tmpPanel = new JPanel();
		tmpPanel.setOpaque(false);
		tmpPanel.setLayout(new GridLayout(2, 1));
		tmpPanel.add(_xOrigin);
		tmpPanel.add(_yOrigin);
		hbox5.add(tmpPanel);

		Box hbox6 = Box.createHorizontalBox();

		hbox6.add(createStaticHorizontalSpace(4));

		tmpPanel = new JPanel();
		tmpPanel.setOpaque(false);
		tmpPanel.setLayout(new GridLayout(2, 1));
		label = new JLabel(_i18n.getString("Horizontal"));
		label.setFont(_dlgFont);
		tmpPanel.add(label);
		label = new JLabel(_i18n.getString("Vertical"));
		label.setFont(_dlgFont);
		tmpPanel.add(label);
		hbox6.add(tmpPanel);

		tmpPanel = new JPanel();
		tmpPanel.setOpaque(false);
		tmpPanel.setLayout(new GridLayout(2, 1));
		_horizontalScale.setMaximumSize(new Dimension(100, 20));
		// Each scale field sits in its own horizontal Box so its 100 by 20 maximum size is
		// honored; a GridLayout cell would otherwise stretch it to the cell size.
		Box hb = Box.createHorizontalBox();
		hb.add(_horizontalScale);
		tmpPanel.add(hb);
		_verticalScale.setMaximumSize(new Dimension(100, 20));
		hb = Box.createHorizontalBox();
		hb.add(_verticalScale);
		tmpPanel.add(hb);
		hbox6.add(tmpPanel);
		hbox6.add(createStaticHorizontalSpace(2));

		tmpPanel = new JPanel();
		tmpPanel.setOpaque(false);
		tmpPanel.setLayout(new GridLayout(2, 1));
		label = new JLabel("%");
		label.setFont(_dlgFont);
		tmpPanel.add(label);
		label = new JLabel("%");
		label.setFont(_dlgFont);
		tmpPanel.add(label);
		hbox6.add(tmpPanel);

		Box hbox7 = Box.createHorizontalBox();
		hbox7.add(hbox5);
		hbox7.add(Box.createHorizontalStrut(5));
		hbox7.add(new JSeparator(SwingConstants.VERTICAL));
		hbox7.add(Box.createHorizontalStrut(5));
		hbox7.add(hbox6);

		Box backImageBox = Box.createVerticalBox();

		// The compound border adds inner padding inside the titled etched frame.
		backImageBox.setBorder(BorderFactory.createCompoundBorder(new MyAATitledBorder(
			new EtchedBorder(), _i18n.getString("backgroundImageLabel"),
			TitledBorder.LEFT, TitledBorder.TOP, _dlgFont),
			BorderFactory.createEmptyBorder(2, 4, 4, 4)));

		vbox.add(backImageBox);

		backImageBox.add(hbox4);
		// Horizontal struts add no height inside a vertical box, so the separator alone divides
		// the button row from the origin and scale row.
		backImageBox.add(Box.createHorizontalStrut(5));
		backImageBox.add(new JSeparator(SwingConstants.HORIZONTAL));
		backImageBox.add(Box.createHorizontalStrut(5));
		backImageBox.add(hbox7);

		vbox.add(createExpandingVerticalSpace());
	}

	/**
	 * Shown on _backImageBtn while no image is set; _removeImg is shown while one is set.
	 */
	private ImageIcon _addImg = null;

	private ImageIcon _removeImg = null;

	/**
	 * Its "style" property holds the current Icon, or null when none is set, and its "styleDM"
	 * property holds the draw mode.
	 */
	private JButton _backImageBtn;

	/**
	 * getSelectedValue returns the Integer draw mode of the chosen entry.
	 */
	private IconPickerButton _imageModePickerBtn;

	/**
	 * This button and the two below each send a single attribute and return without refreshing the
	 * panel.
	 */
	private JButton _centerImageOnNodesBtn;

	private JButton _scaleImageToNodesBtn;

	private JButton _moveScaleImageBtn;

	/**
	 * Carries a setAttributes call to the event thread: the constructor stores the arguments and
	 * posts itself with invokeLater, so creating an instance is the whole call.
	 */
	public class setAttributesOnSwingThread
		implements Runnable
	{
		protected ExtColor backColor;

		protected Icon backImg;

		protected Integer backImgDM;

		protected int x;

		protected int y;

		protected int iHorizontalScale;

		protected int iVerticalScale;

		protected int iWidth;

		protected int iHeight;

		public setAttributesOnSwingThread(
				ExtColor backColor,
				Icon backImg,
				Integer backImgDM,
				int x,
				int y,
				int iHorizontalScale,
				int iVerticalScale,
				int iWidth,
				int iHeight)
		{
			this.backColor = backColor;
			this.backImg = backImg;
			this.backImgDM = backImgDM;
			this.x = x;
			this.y = y;
			this.iHorizontalScale = iHorizontalScale;
			this.iVerticalScale = iVerticalScale;
			this.iWidth = iWidth;
			this.iHeight = iHeight;
			SwingUtilities.invokeLater(this);
		}

		/**
		 * Runs on the event thread, where setAttributes takes its direct path.
		 */
		public void run() {
			setAttributes(backColor, backImg, backImgDM, x, y, iHorizontalScale, iVerticalScale,
				iWidth, iHeight);
		}
	}

	/**
	 * Copies map values into the controls and stores them in client properties for
	 * commitStyleChange. A width or height of 0 or less turns the restriction off and blanks both
	 * fields, so 640 by 0 shows as unrestricted. bIgnoreChanges stays raised for the whole update
	 * and is lowered at the end.
	 */
	public void setAttributes(
			ExtColor backColor,
			Icon backImg,
			Integer backImgDM,
			int x,
			int y,
			int iHorizontalScale,
			int iVerticalScale,
			int iWidth,
			int iHeight)
	{
		// Swing components are touched only on the event thread, so other callers are redirected
		// and return at once; the update then happens after this call returns.
		if (!SwingUtilities.isEventDispatchThread()) {
			new setAttributesOnSwingThread(backColor, backImg, backImgDM, x, y, iHorizontalScale,
				iVerticalScale, iWidth, iHeight);
			return;
		}

		bIgnoreChanges = true;

		_backColorBtn.setEnabled(true);

		// A null color shows the panel's own background color.
		if (backColor == null)
			_backColorBtn.setColor(new ExtColor(getBackground()));
		else
			_backColorBtn.setColor(backColor);

		// Stored even when unrestricted, so commitStyleChange has a Dimension to update.
		_restrictSize.putClientProperty("style", new Dimension(iWidth, iHeight));

		if (iWidth > 0 && iHeight > 0) {
			_restrictSize.setSelected(true);
			_restrictedWidth.setText("" + iWidth);
			_restrictedHeight.setText("" + iHeight);
			_restrictedWidth.setEnabled(true);
			_restrictedHeight.setEnabled(true);
			_restrictedWidth.setEditable(true);
			_restrictedHeight.setEditable(true);
		}
		else {
			_restrictSize.setSelected(false);
			_restrictedWidth.setText("");
			_restrictedHeight.setText("");
			_restrictedWidth.setEnabled(false);
			_restrictedHeight.setEnabled(false);
			_restrictedWidth.setEditable(false);
			_restrictedHeight.setEditable(false);
		}

		// commitStyleChange mutates these Point and Dimension objects in place.
		_xOrigin.putClientProperty("style", new Point(x, y));
		_horizontalScale.putClientProperty("style", new Dimension(iHorizontalScale, iVerticalScale));

		_xOrigin.setText("" + x);
		_yOrigin.setText("" + y);
		_horizontalScale.setText("" + iHorizontalScale);
		_verticalScale.setText("" + iVerticalScale);

		CMapComponent cmc = _styleMod.getCurrentCMapComponent();

		// The image button stays disabled while the current map component is repositioning its
		// background.
		if (cmc != null && cmc.bRepositioningBackground)
			_backImageBtn.setEnabled(false);
		else
			_backImageBtn.setEnabled(true);

		_backImageBtn.putClientProperty("styleDM", backImgDM);

		// draw mode 1 means no background image
		if (backImg != null && (backImgDM == null || backImgDM.intValue() != 1))
		{
			// With an image present the button offers removal and the position, scale and mode
			// controls turn on; otherwise all of them turn off and the picker keeps its last
			// selection.
			_backImageBtn.setIcon(_removeImg);
			_backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));
			_backImageBtn.putClientProperty("style", backImg);
			_xOrigin.setEnabled(true);
			_yOrigin.setEnabled(true);
			_horizontalScale.setEnabled(true);
			_verticalScale.setEnabled(true);
			_imageModePickerBtn.setEnabled(true);
			_imageModePickerBtn.setSelectedValue(backImgDM);
			_centerImageOnNodesBtn.setEnabled(true);
			_scaleImageToNodesBtn.setEnabled(true);
			_moveScaleImageBtn.setEnabled(true);
		}
		else {
			_backImageBtn.setIcon(_addImg);
			_backImageBtn.setToolTipText(_i18n.getString("SetBackground"));
			_backImageBtn.putClientProperty("style", null);
			_xOrigin.setEnabled(false);
			_yOrigin.setEnabled(false);
			_horizontalScale.setEnabled(false);
			_verticalScale.setEnabled(false);
			_imageModePickerBtn.setEnabled(false);
			_centerImageOnNodesBtn.setEnabled(false);
			_scaleImageToNodesBtn.setEnabled(false);
			_moveScaleImageBtn.setEnabled(false);
		}

		bIgnoreChanges = false;
	}

	/**
	 * Carries commitStyleChange off the event thread: the constructor starts a thread that calls
	 * it, so the blocking event round trips inside run without holding the event thread.
	 */
	public class commitStyleChangeOnNonSwingThread
		implements Runnable
	{
		protected Object obj;

		protected int selection;

		public commitStyleChangeOnNonSwingThread(Object obj, int selection) {
			this.obj = obj;
			this.selection = selection;

			Thread thread = new Thread(this, "MapPanel-CommitStyle");

			// As a daemon thread, a pending commit does not keep the JVM alive.
			thread.setDaemon(true);
			thread.start();
		}

		public void run() {
			commitStyleChange(obj, selection);
		}
	}

	@Override
	public void commitStyleChange(Object obj, int selection) {
		// A disabled panel ignores events.
		if (!isEnabled())
			return;

		// Calls made on the event thread re-enter on a worker thread and return immediately.
		if (SwingUtilities.isEventDispatchThread()) {
			new commitStyleChangeOnNonSwingThread(obj, selection);
			return;
		}

		ObjectId savId = new ObjectId();
		ExtColor backColor = _backColorBtn._currentColor;
		Icon backImg = (Icon) _backImageBtn.getClientProperty("style");
		Integer backImgDM = (Integer) _backImageBtn.getClientProperty("styleDM");
		Dimension hs = (Dimension) _horizontalScale.getClientProperty("style");
		// rs, hs and the origin Point below are the client-property objects themselves, so the
		// parsing writes straight through to the stored values.
		Dimension rs = (Dimension) _restrictSize.getClientProperty("style");

		try {
			String val = _restrictedWidth.getText().trim();
			// Empty text means unset and becomes 0, while unparsable text keeps the stored value,
			// so "abc" leaves 640 at 640.
			if (val.isEmpty()) {
				rs.width = 0; // clear it
			}
			else {
				rs.width = Integer.parseInt(val);
			}
		}
		catch (Exception e) {
		}

		try {
			String val = _restrictedHeight.getText().trim();
			if (val.isEmpty()) {
				rs.height = 0; // clear it
			}
			else {
				rs.height = Integer.parseInt(val);
			}
		}
		catch (Exception e) {
		}

		// Scale and origin text that fails to parse keeps the old value.
		try {
			hs.width = Integer.parseInt(_horizontalScale.getText().trim());
		}
		catch (Exception e) {
		}

		try {
			hs.height = Integer.parseInt(_verticalScale.getText().trim());
		}
		catch (Exception e) {
		}

		Point origin = (Point) _xOrigin.getClientProperty("style");

		try {
			origin.x = Integer.parseInt(_xOrigin.getText().trim());
		}
		catch (Exception e) {
		}

		try {
			origin.y = Integer.parseInt(_yOrigin.getText().trim());
		}
		catch (Exception e) {
		}

		String msg = null;
		Object value = null;

		if (obj == _backColorBtn) {
			msg = "background.color";
			value = _backColorBtn._currentColor;
		} // ends if
		else if (obj == _restrictSize) {
			if (_restrictSize.isSelected()) {
				// use the map's print bounds as the restricted size
				Rectangle2D bounds = _styleMod._currentCMap.getGraphicalConceptMapRef()
					.getPrintBounds2D(_styleMod._currentCMap.getDrawingContext());
				// Uses the right and bottom edges of the print bounds: a box at x 20 with width
				// 500 gives a width of 520.
				rs.width = (int) (bounds.getX() + bounds.getWidth());
				rs.height = (int) (bounds.getY() + bounds.getHeight());

				// Width is written here and height by the shared write at the end, both under
				// savId.
				_styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", rs.width, savId);
				msg = "nlk.base.graphicalconceptmap.height";
				value = new Integer(rs.height);
			}
			else {
				rs.width = 0;
				rs.height = 0;
				_styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", null, savId);
				msg = "nlk.base.graphicalconceptmap.height";
				value = null;
			}
		} // ends if
		else if (obj == _restrictedWidth || obj == _restrictedHeight) {
			// A restriction needs both sides: with width 300 and height blank (0), both become 0
			// and both attributes are cleared.
			if (rs.width == 0 || rs.height == 0) {
				rs.width = 0; // force both to zero if
				rs.height = 0; // either one is not set.
				_styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", null, savId);
				msg = "nlk.base.graphicalconceptmap.height";
				value = null;
			}
			else {
				_styleMod.setMapAttribute("nlk.base.graphicalconceptmap.width", rs.width, savId);
				msg = "nlk.base.graphicalconceptmap.height";
				value = new Integer(rs.height);
			}
		} // ends if
		else if (obj == _backImageBtn) {
			if (backImg != null && (backImgDM == null || backImgDM.intValue() != 1))
			{
				// an image is already set: ask whether to replace or remove it
				String[] strList = new String[3];
				strList[0] = _i18n.getString("New");
				strList[1] = _i18n.getString("Remove");
				strList[2] = _i18n.getString("Cancel");

				// The returned index follows strList: 0 is New, 1 is Remove, and any other value
				// cancels.
				int v = CoreOptionPane.showMessage(_styleMod._coreWnd,
					_i18n.getString("changeBackgroundImage"),
					_i18n.getString("changeBackgroundImageText"), strList,
					_i18n.getString("selectLabel"));

				if (v == 1) {
					// remove the image, remembering its draw mode
					if (backImgDM != null && _styleMod._currentCMap != null) {
						// The draw mode is kept as a transient on the map so that a later image
						// can reuse it.
						_styleMod._currentCMap.getGraphicalConceptMapRef().putTrans("LAST_DB_MODE", backImgDM);
					}
					// Removal is recorded as draw mode 1 on the map, and the map's bitmap is cleared.
					backImgDM = new Integer(1);
					_backImageBtn.putClientProperty("styleDM", backImgDM);
					_backImageBtn.putClientProperty("style", null);
					_styleMod.setMapAttribute("background.bitmap.draw_mode", backImgDM, savId);
					_styleMod.setMapAttribute("background.bitmap", null, savId);
					_backImageBtn.setIcon(_addImg);
					_backImageBtn.setToolTipText(_i18n.getString("SetBackground"));
					// Returns without the closing setAttributes, because the button and its
					// properties were reset by hand above.
					return;
				}
				else {
					_backImageBtn.setIcon(_removeImg);
					_backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));
					if (v != 0) {
						return;
					}
				}
			}

			// let the user pick a new background image, starting at the selected view node
			Core core = _styleMod._core;
			FolderFetcher folderFetcher = new FolderFetcher(core, _styleMod);
			ObjectId openSrvId = null;
			ObjectId openFolderId = null;
			ObjectId openResourceId = null;
			boolean bIsOpenResourceFolder = false;
			try {
				// Asks for the selected view node and waits for one reply; any failure leaves the
				// ids null.
				EventSynchronizer es = new EventSynchronizer(core, _styleMod);
				es.addEventToPost(new GetSelectedViewNodeEvt(_styleMod));
				es.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
				es.setNrExpectedReplies(1);
				es.setTimeout(-1);
				es.go(0L, 17);
				GetSelectedViewNodeRepEvt e = (GetSelectedViewNodeRepEvt) es.getReplyEvent();
				openSrvId = e._serverId;
				openFolderId = e._folderId;
				bIsOpenResourceFolder = e._isFolder;
				openResourceId = e._resourceId;
				// When the selected node is itself a folder, the dialog opens inside it rather
				// than in its parent folder.
				if (bIsOpenResourceFolder) {
					openFolderId = e._resourceId;
				}
			}
			catch (Exception xcp) {
			}

			// If the fallback below also fails, treeNodeToSelect stays null and the dialog opens
			// without a preselected node.
			ViewEntry treeNodeToSelect = null;
			try {
				ResourceInfo rInfo = null;
				rInfo = folderFetcher.getResourceInfo(openSrvId, openFolderId, openFolderId,
					"guess", "guess", null);
				treeNodeToSelect = new ViewEntry(rInfo);
			}
			catch (Exception ee) {
				try {
					// fall back to the local place or the selected server's place
					ResourceInfo rInfo = folderFetcher.getLocalInfo();
					ObjectId cachedServerId = rInfo.getCachedServerId();
					if (cachedServerId.toString().equals(openSrvId.toString())) {
						treeNodeToSelect = new ViewEntry(rInfo);
					}
					else {
						ServerInfo serverInfo = ServerList.getServerList().getServerInfo(
							openSrvId);
						GetPlaceInfoEvt evtPlace = new GetPlaceInfoEvt(
							_styleMod, serverInfo, "guess", "guess", null);
						EventSynchronizer esPlace = new EventSynchronizer(core, _styleMod);
						esPlace.addEventToPost(evtPlace);
						esPlace.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
						esPlace.setNrExpectedReplies(1);
						esPlace.setTimeout(-1);
						esPlace.go(0L, 17);
						GetPlaceInfoRepEvt e = (GetPlaceInfoRepEvt) esPlace.getReplyEvent();

						treeNodeToSelect = new ViewEntry(e._placeInfo);
					}
				}
				catch (Exception xcp) {
				}
			}

			OpenDialog od = new OpenDialog(_styleMod.getFolderFetcher(), OpenDialog.VIEW_IMAGES, _styleMod._coreWnd);
			od.setTitle(_i18n.getString("setBackgroundImage"));
			od.centerOnCoreWnd();

			od.getResourceChooser().go(treeNodeToSelect);

			// Only status 1 goes on; any other status, a null selection, or an image whose
			// isImageSupportedByJava is false ends the commit with nothing written.
			int dlgStat = od.showDlg();

			if (dlgStat == 1) {

				// get resource descriptor, check that image is supported in java and then
				// continue

				ResourceInfo resourceInfo = od.getSelectedItem();

				if (resourceInfo != null) {

					backImg = _styleMod.getImage(resourceInfo);

					if (backImg != null && ((ExtIcon) backImg).isImageSupportedByJava()) {

						System.out.println("SS: Commiting change in background image");
					}
					else {
						return;
					}
				}
				else {
					return;
				}
			}
			else {
				return;
			}

			// A new image resets the origin to 0,0 and the scale to 100 percent; the panel shows
			// these values through the closing setAttributes.
			msg = "background.bitmap";
			value = backImg;

			origin.x = 0;
			origin.y = 0;
			hs.width = 100;
			hs.height = 100;

			if (backImgDM == null
				|| backImgDM.intValue() == 1) {
				// no draw mode yet: restore the last one or default to non-tiled
				if (_styleMod._currentCMap != null)
					backImgDM = (Integer) _styleMod._currentCMap.getGraphicalConceptMapRef().getTrans("LAST_DB_MODE");

				// Mode 1 means no image, so it is never restored; the fallback 5 is the non-tiled
				// value.
				if (backImgDM == null || backImgDM.intValue() == 1)
					backImgDM = new Integer(5);

				// Written before the bitmap itself, which goes out in the shared write at the end.
				_styleMod.setMapAttribute("background.bitmap.draw_mode", backImgDM, savId);
			}
		} // ends if
		else if (obj == _imageModePickerBtn) {
			// Only a SELECT that changes the mode is committed; other selection kinds, or picking
			// the current mode again, do nothing.
			int v = ((Integer) _imageModePickerBtn.getSelectedValue()).intValue();
			if (selection == SELECT && (backImgDM == null || backImgDM.intValue() != v)) {
				msg = "background.bitmap.draw_mode";
				backImgDM = new Integer(v);
				value = backImgDM;
			}
			else {
				return;
			}
		} // ends if
		else if (obj == _moveScaleImageBtn) {
			_styleMod.setMapAttribute("background.bitmap.manualReposition", null, savId);
			return;
		} // ends if
		else if (obj == _centerImageOnNodesBtn) {
			_styleMod.setMapAttribute("background.bitmap.centerOnNodes", hs, savId);
			return;
		} // ends if
		else if (obj == _scaleImageToNodesBtn) {
			_styleMod.setMapAttribute("background.bitmap.scaleToNodes", hs, savId);
			return;
		} // ends if
		else if (obj == _xOrigin || obj == _yOrigin) {
			// Origin edits also resend the scales and scale edits resend the origin, so each pair
			// reaches the map together under savId.
			_styleMod.setMapAttribute("background.bitmap.ScaleHV", hs, savId);
			msg = "background.bitmap.origin";
			value = origin;
		} // ends if
		else if (obj == _horizontalScale || obj == _verticalScale) {
			_styleMod.setMapAttribute("background.bitmap.origin", origin, savId);
			msg = "background.bitmap.ScaleHV";
			value = hs;
		} // ends if
		else {
			// Events from any other source are ignored.
			return;
		}

		// Shared write for every branch that set msg.
		_styleMod.setMapAttribute(msg, value, savId);

		// Runs on the worker thread, so setAttributes re-posts itself to the event thread.
		setAttributes(backColor, backImg, backImgDM, origin.x, origin.y, hs.width, hs.height,
			rs.width, rs.height);
	}

	@Override
	public void setEnabled(boolean bEnabled) {
		new setEnabledOnSwingThread(bEnabled);
	}

	/**
	 * Applies an enable change on the event thread; the constructor posts it, so creating an
	 * instance is the whole call.
	 */
	public class setEnabledOnSwingThread
		implements Runnable
	{
		protected boolean bEnabled;

		public setEnabledOnSwingThread(boolean bEnabled) {
			this.bEnabled = bEnabled;
			SwingUtilities.invokeLater(this);
		}

		public void run() {
			// to set the enabled-ness of the sub comps and
			// correctly grey them out we will call our parent's
			// routine for that later.
			// to enable we configure sub comps to be enabled then
			// pass the call on, and vice
			// versa for disabling.
			if (!bEnabled) {
				_xOrigin.setEnabled(false);
				_yOrigin.setEnabled(false);
				_horizontalScale.setEnabled(false);
				_verticalScale.setEnabled(false);
				_xOrigin.setEditable(false);
				_yOrigin.setEditable(false);
				_horizontalScale.setEditable(false);
				_verticalScale.setEditable(false);
				_restrictSize.setEnabled(false);
				_restrictedWidth.setEnabled(false);
				_restrictedWidth.setEditable(false);
				_restrictedHeight.setEnabled(false);
				_restrictedHeight.setEditable(false);

				setCompDisabled(_backColorBtn);
				setCompDisabled(_backImageBtn);
				setCompDisabled(_imageModePickerBtn);
				setCompDisabled(_centerImageOnNodesBtn);
				setCompDisabled(_scaleImageToNodesBtn);
				setCompDisabled(_moveScaleImageBtn);
			} // ends if
			else {
				int widt, heit, hscl, vscl, x, y;
				// Re-enabling rebuilds the panel from stored values and field text and lets
				// setAttributes decide which controls come back on, so the origin fields stay off
				// when no image is set.
				ExtColor backColor = _backColorBtn._currentColor;
				Icon backImg = (Icon) _backImageBtn.getClientProperty("style");
				Integer backImgDM = (Integer) _backImageBtn.getClientProperty("styleDM");
				Dimension rs = (Dimension) _restrictSize.getClientProperty("style");
				// Before setAttributes has ever run there is no stored Dimension, so 0 by 0 is
				// used.
				if (rs == null)
					rs = new Dimension(0, 0);

				widt = rs.width;
				heit = rs.height;
				// These are the values kept when text fails to parse; here the text is parsed
				// without trimming, so " 50" fails and keeps 100.
				hscl = 100;
				vscl = 100;
				x = 0;
				y = 0;

				try {
					hscl = Integer.parseInt(_horizontalScale.getText());
				}
				catch (Exception e) {
				}

				try {
					vscl = Integer.parseInt(_verticalScale.getText());
				}
				catch (Exception e) {
				}

				try {
					x = Integer.parseInt(_xOrigin.getText());
				}
				catch (Exception e) {
				}

				try {
					y = Integer.parseInt(_yOrigin.getText());
				}
				catch (Exception e) {
				}

				_restrictSize.setEnabled(true);

				// With the checkbox cleared, non-empty field text overrides the stored size, and
				// setAttributes then turns the restriction on only if both sides end up positive.
				if (!_restrictSize.isSelected()) {
					String val = _restrictedWidth.getText().trim();
					if (val.length() > 0) {
						try {
							widt = Integer.parseInt(val);
						}
						catch (Exception e) {
							widt = rs.width;
						}
					}

					val = _restrictedHeight.getText().trim();
					if (val.length() > 0) {
						try {
							heit = Integer.parseInt(val);
						}
						catch (Exception e) {
							heit = rs.height;
						}
					}
				}

				// setAttributes sets editability only for the restriction fields, so the origin
				// and scale fields are made editable here.
				_xOrigin.setEditable(true);
				_yOrigin.setEditable(true);
				_horizontalScale.setEditable(true);
				_verticalScale.setEditable(true);

				setAttributes(backColor, backImg, backImgDM, x, y, hscl, vscl, widt, heit);
			}

			superSetEnabled(bEnabled);
		}
	}
}
