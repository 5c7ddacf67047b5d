/*
 * Builds and runs a style-sheet panel for the text attributes of the selected map entities: font
 * name and size, bold, italic and underline, colour, padding, horizontal and vertical alignment,
 * and two line-spacing values. It also holds a grid of popup buttons that insert math characters
 * or MathML fragments into the node being edited. setAttributes pushes values into the widgets and
 * stores each value as that widget's "style" client property. commitStyleChangeOnSwingThread reads
 * those properties back, works out the one attribute the changed widget alters, sends it to
 * StyleSheetMod.setSelectedEntitiesAttribute, then refreshes through setAttributes. setAttributes,
 * commitStyleChange and setEnabled all do their widget work on the Swing event thread, and math
 * picks arrive in actionPerformed as "index:text" commands.
 */
package nlk.styleSheets;

import core.base.CoreDialog;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.ExtColor;
import nlk.base.ExtInsets;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.util.ColorPickerButton;
import nlk.util.IconButtonInfo;
import nlk.util.IconPickerButton;
import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;
import nlk.util.nodeTextHandlers.TextEditHandler;

/*
 * TextPanel is a panel for getting the atribute settings 
 * for a node/leaf/gate etc with respect to the font of the 
 * text that title of the item. It also contains the visual components 
 * allowing to set various aspects of text which is being displayed
 * on the drawable surface. 
 * 
 */

public class TextPanel extends StylePanel implements ActionListener {
	
	/**
	 * Editable combo built from the _fontSizes strings. Its "style" property holds the current
	 * size as an Integer, so any typed text has to be parsed back in
	 * commitStyleChangeOnSwingThread.
	 */
	protected JComboBox _fontSizeCb;
	/**
	 * Preset sizes stored as strings so that setAttributes can match them with
	 * setSelectedItem(fontSize.toString()).
	 */
	protected Vector<String> _fontSizes;
	protected JComboBox _fontNameCb;
	/**
	 * Installed font family names followed by one " " entry. setAttributes selects that entry when
	 * the name is null or not in the list.
	 */
	protected String[] _fontNames;
	/**
	 * The bold button's "style" property holds the full font style bit set shared by all three
	 * style buttons, not only the bold bit.
	 */
	protected JButton _boldBtn;
	protected JButton _italicBtn;
	protected JButton _underlineBtn;
	protected ColorPickerButton _txtColorBtn;
	/**
	 * Shows only the left inset of the stored padding. A committed value is applied to all four
	 * sides.
	 */
	protected JTextField _paddingFld;
	/**
	 * Icon values 2, 1 and 3 are paired with the left, centre and right tooltips. setSelectedValue
	 * matches against them, and the chosen one is sent as text.horizontal_alignment.
	 */
	protected IconPickerButton _alignHorizontalBtn;
	/**
	 * Icon values 5, 1 and 4 are paired with the bottom, middle and top tooltips, and the chosen
	 * one is sent as text.vertical_alignment.
	 */
	protected IconPickerButton _alignVerticalBtn;
	/**
	 * Committed as text.blank.line.height. An empty field or 0 sends null for that attribute.
	 */
	protected JTextField _lineSpacingFld;
	/**
	 * Committed as text.font.leading, with the same rule that an empty field or 0 sends null.
	 */
	protected JTextField _wrappedLineSpacingFld;

	/***************************************************
	 * 
	 *  CONSTRUCTOR:
	 * 
	 **************************************************** */
	public TextPanel(StyleSheetMod styleMod)
	{
		super(styleMod);
		
		// Create all the widgets for determining the node attributes...
		
		_fontSizes = new Vector();
		// These are only presets: the combo is editable, so any typed value is accepted here and
		// checked later in commit, where it must parse as a positive integer.
		_fontSizes.addElement("9");
		_fontSizes.addElement("10");
		_fontSizes.addElement("12");
		_fontSizes.addElement("14");
		_fontSizes.addElement("16");
		_fontSizes.addElement("18");
		_fontSizes.addElement("24");
		_fontSizes.addElement("32");
		_fontSizes.addElement("48");
		_fontSizeCb = new JComboBox(_fontSizes);
		_fontSizeCb.setEditable(true);
		// The size combo reports through the item listener, while the name combo and the text
		// fields below use the action listener. Neither listener is declared in this class.
		_fontSizeCb.addItemListener(_itemListener);
		_fontSizeCb.setAlignmentX(RIGHT_ALIGNMENT);
		_fontSizeCb.setToolTipText(_i18n.getString("FontSizeTip"));

		try
		{
		    // Icon directory prefix from the resource bundle; every image below is loaded relative
		    // to it.
		    String strPath = _i18n.getString("icons");
		    int i;
		    // horizontal set...
		    IconButtonInfo[] iconSetHorz = new IconButtonInfo[3];
		    // Each slot is filled first, because new IconButtonInfo[3] holds only nulls and the
		    // assignments below would otherwise fail.
		    for (i = 0; i < 3; ++i)
		            iconSetHorz[i] = new IconButtonInfo();
		    i = 0;
			iconSetHorz[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtLeft.gif");
		    iconSetHorz[i].value = new Integer(2);
		    iconSetHorz[i].toolTip = _i18n.getString("TextAlignLeftTip");
		    ++i;
			iconSetHorz[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtCenter.gif");
		    iconSetHorz[i].value = new Integer(1);
		    iconSetHorz[i].toolTip = _i18n.getString("TextAlignCenterTip");
		    ++i;
			iconSetHorz[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtRight.gif");
		    iconSetHorz[i].value = new Integer(3);
		    iconSetHorz[i].toolTip = _i18n.getString("TextAlignRightTip");
		    ++i;
		    // After the three entries i is 3, so i - 2 is slot 1, the centre icon, which becomes
		    // the picker's starting image.
		    ImageIcon imgHCenter = iconSetHorz[i - 2].buttonIcon;
		    // The initial value -1 is the same value setAttributes selects when no horizontal
		    // alignment is stored.
		    _alignHorizontalBtn = new IconPickerButton(iconSetHorz,
		                                                -1, 
		                                                imgHCenter);
			// Passed no tooltip; each icon entry above carries its own.
			fixUpButton(_alignHorizontalBtn, null);

		    // vertical set...
		    IconButtonInfo[] iconSetVert = new IconButtonInfo[3];
		    for (i = 0; i < 3; ++i)
		            iconSetVert[i] = new IconButtonInfo();
		    i = 0;
			iconSetVert[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtBottom.gif");
		    iconSetVert[i].value = new Integer(5);
		    iconSetVert[i].toolTip = _i18n.getString("TextAlignBottomTip");
		    ++i;
			iconSetVert[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtVCenter.gif");
		    iconSetVert[i].value = new Integer(1);
		    iconSetVert[i].toolTip = _i18n.getString("TextAlignMiddleTip");
		    ++i;
			iconSetVert[i].buttonIcon = ImageLoader.getImageAsImageIcon(this, strPath + "AlignTxtTop.gif");
		    iconSetVert[i].value = new Integer(4);
		    iconSetVert[i].toolTip = _i18n.getString("TextAlignTopTip");
		    ++i;
		    // The order here is bottom, middle, top, and i - 2 again picks slot 1, here the middle
		    // icon.
		    ImageIcon imgVCenter = iconSetVert[i - 2].buttonIcon;
		    _alignVerticalBtn = new IconPickerButton(iconSetVert,
		                                         -1,
		                                         imgVCenter);
			fixUpButton(_alignVerticalBtn, null);

			// Plain JButtons: a click does not toggle their selected state. setAttributes sets it
			// from the style bits, and commit flips the stored bit.
			_boldBtn = new JButton(ImageLoader.getImageAsImageIcon(this, strPath + "Bold.gif"));
			fixUpButton(_boldBtn, _i18n.getString("TextBoldTip"));

			_italicBtn = new JButton(ImageLoader.getImageAsImageIcon(this, strPath + "Italic.gif"));
			fixUpButton(_italicBtn, _i18n.getString("TextItalicTip"));

			_underlineBtn = new JButton(ImageLoader.getImageAsImageIcon(this, strPath + "Underline.gif"));
			fixUpButton(_underlineBtn, _i18n.getString("TextUnderlineTip"));

			_txtColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, strPath + "type_color1.gif"));
			fixUpButton(_txtColorBtn, _i18n.getString("TextColorTip"));
		}
		catch (ImageNotFoundXcp xcp)
		{
			// A missing image is only printed, and the remaining statements of this block do not
			// run.
			xcp.printStackTrace();
		}
		
		// The Toolkit list is the fallback. The GraphicsEnvironment family names replace it
		// whenever that call succeeds.
		String dlgFontNames[] = Toolkit.getDefaultToolkit().getFontList();
		try 
		{
			GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
			dlgFontNames = gEnv.getAvailableFontFamilyNames();
		}
		catch(Exception ex)
		{
			// ok, fall back to the Toolkit
		}
  		
	    // One extra slot for the blank entry; for example, 200 families give 201 names, with " "
	    // at index 200.
	    _fontNames = new String[dlgFontNames.length + 1];
	    System.arraycopy(dlgFontNames, 0, _fontNames, 0, dlgFontNames.length);
	    // The next ensures that there is always a " " font selected.
	    _fontNames[dlgFontNames.length] = " ";

		_fontNameCb = new JComboBox(_fontNames);
		_fontNameCb.putClientProperty("iTouchedIt", "true");
		_fontNameCb.addActionListener(_actionListener);
		// Not editable, so only a listed name or the blank can be selected.
		_fontNameCb.setEditable(false);
		_fontNameCb.setToolTipText(_i18n.getString("FontNameTip"));

		// Committed through the action listener, which a JTextField fires when Enter is pressed.
		_paddingFld = new JTextField();
		_paddingFld.addActionListener(_actionListener);
		_paddingFld.setHorizontalAlignment(SwingConstants.RIGHT);
		_paddingFld.setToolTipText(_i18n.getString("TextPaddingTip"));
		
		// Provide a place for the leading on the line..
		
		_lineSpacingFld = new JTextField(4);
		_lineSpacingFld.addActionListener(_actionListener);
		_lineSpacingFld.setHorizontalAlignment(SwingConstants.RIGHT);
		_lineSpacingFld.setToolTipText(_i18n.getString("TextParagraphSpacingTip"));
		
		// Provide a place for the leading on wrapped lines...
		
		_wrappedLineSpacingFld = new JTextField(4);
		_wrappedLineSpacingFld.addActionListener(_actionListener);
		_wrappedLineSpacingFld.setHorizontalAlignment(SwingConstants.RIGHT);
		_wrappedLineSpacingFld.setToolTipText(_i18n.getString("TextLineSpacingTip"));
		
		// ------------------------------------
		
		PopupButton popupButton;
		JPanel panel = null;
		// A 3 by 4 grid gives 12 cells, one for each of the 12 rows of MathButtons.
		panel = new JPanel(new GridLayout(3,4, 2, 2));
		panel.setOpaque(false);
		for (int i = 0; i < MathButtons.length; i++)
		{
		    // Each MathButtons row is a gif base name, a font name and a cell table;
		    // buildMathButton turns it into a popup button whose grid reports picks to
		    // actionPerformed.
		    popupButton = buildMathButton((String)MathButtons[i][0],(String)MathButtons[i][1],(String[][])MathButtons[i][2]);
			// Kept in _vMathButtons so that setAttributes can enable them only while the map is in
			// text edit mode.
			_vMathButtons.add(popupButton);
		    panel.add(popupButton);
		}
		// Must exist before layoutPanel runs, because layoutPanel adds it as the panel's last row.
		_tpMathCharSet = new ToolPanel(_i18n.getString("MathCharacterSet"), panel);
		
		// Do the actual layout...
		layoutPanel();
		
		
	} // End of TextPanel constructor...
	
	///////////////////////////////////////////////////////////////////////////
	public PopupButton buildMathButton(String baseGifName, 
									   String fontName,
							           String[][] table)
	{
		// Stays null, and is returned as null, if either image is missing, since the exception is
		// only printed.
		PopupButton newPopButton = null;
		// once for looks & once for popup class...
		ImageIcon normalIcon, popIcon;
		
		String strPath = _i18n.getString("icons");

		try
        {
			// Two images per button. For example, "Arrows" loads math/Arrows.gif for the face and
			// math/ArrowsPopup.gif for the grid.
			normalIcon = ImageLoader.getImageAsImageIcon(this, 
						strPath + "math/" +
						baseGifName + ".gif");
			popIcon = ImageLoader.getImageAsImageIcon(this, 
						strPath + "math/" +
						baseGifName + "Popup.gif");
						
			// The grid gets this panel as its listener, so a pick arrives in this class's
			// actionPerformed carrying the grid's action command.
			ImageGridButton popClass = new ImageGridButton(popIcon, fontName,table);
			popClass.addActionListener(this);
			newPopButton = new PopupButton(normalIcon, popClass);
        }
        catch (ImageNotFoundXcp xcp)
        {
			xcp.printStackTrace();
		}
		
		return newPopButton;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	public void layoutPanel() {
		
		// TextPanel is a BoxLayout composed of 4 rows:
		//  Row one: is the font name and size panel
		//  Row two: left to right: style buttons with color, then padding
		//  Row three: alignment and spacing info...
		//  Row four: MathML Character panel
		
		Box topBox = Box.createVerticalBox();			// Makes up the entire panel contents...
		Box topFontRow = Box.createHorizontalBox();		// Font name and size widgets...
		Box middleRow =  Box.createHorizontalBox();				// Style and padding widgets
		Box midLeftColumn = Box.createVerticalBox();			// left side widgets of row two...
		Box midLeftSecondRow = Box.createHorizontalBox();		// Row of style buttons..
		Box midRightColumn = Box.createVerticalBox();			// right side widgets of row two...
		Box bottomLeftColumn = Box.createVerticalBox();			// alignment buttons...
		Box bottomMiddleTable = Box.createHorizontalBox();		// table for spacing and paragraph...
		Box bottomRow = Box.createHorizontalBox();		// Alignment and leading widget
		// The bottom row holds the alignment column on the left and the spacing table on the
		// right.
		bottomRow.add(bottomLeftColumn);
		bottomRow.add(bottomMiddleTable);

		// topBox is added with no constraint, which in a BorderLayout means centre, so the
		// vertical box fills the whole panel.
		setLayout(new BorderLayout());
		add(topBox);


		topBox.add(topFontRow);
		// The expanding spaces between rows share any leftover height, so the rows keep their own
		// heights.
		topBox.add(createExpandingVerticalSpace());
		topBox.add(middleRow);

		middleRow.add(midLeftColumn);
		middleRow.add(createStaticHorizontalSpace(1));
		middleRow.add(midRightColumn);

		topBox.add(createExpandingVerticalSpace());
		topBox.add(bottomRow);
		topBox.add(createExpandingVerticalSpace());
		topBox.add(_tpMathCharSet);
		topBox.add(createExpandingVerticalSpace());

		// Font Panel is the top row of the panel....
		topFontRow.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),_i18n.getString("textFontPanel"),
									 TitledBorder.LEFT,
									 TitledBorder.TOP,
									 _dlgFont),
			BorderFactory.createEmptyBorder(0, 3, 3, 3)));

		
		// Preferred width is 110, but the 1000-wide, 20-high maximum lets the Box stretch the
		// combo sideways only. The copied Dimensions keep each size independent of later changes
		// to dim.
		Dimension dim = new Dimension(110, 20);
		_fontNameCb.setFont(_dlgFont);
		_fontNameCb.setMinimumSize(dim);
		_fontNameCb.setPreferredSize(new Dimension(dim));
		_fontNameCb.setMaximumSize(new Dimension(1000, dim.height));

		dim = new Dimension(45, 20);
		_fontSizeCb.setFont(_dlgFont);
		_fontSizeCb.setMinimumSize(dim);
		_fontSizeCb.setPreferredSize(new Dimension(dim));
		_fontSizeCb.setMaximumSize(new Dimension(1000, dim.height));

		topFontRow.add(_fontNameCb);
		topFontRow.add(createStaticHorizontalSpace(5));
		topFontRow.add(_fontSizeCb);
		
		// Style row is the first row in the left side of middle row
		
		midLeftColumn.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),_i18n.getString("textStylePanel"),
									 TitledBorder.LEFT,
									 TitledBorder.TOP,
									 _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));

		midLeftColumn.add(createExpandingVerticalSpace());
		midLeftColumn.add(midLeftSecondRow);
		midLeftColumn.add(createExpandingVerticalSpace());
		midLeftSecondRow.add(createExpandingHorizontalSpace());
		midLeftSecondRow.add(_boldBtn);
		midLeftSecondRow.add(createExpandingHorizontalSpace());
		midLeftSecondRow.add(_italicBtn);
		midLeftSecondRow.add(createExpandingHorizontalSpace());
		midLeftSecondRow.add(_underlineBtn);
		midLeftSecondRow.add(createExpandingHorizontalSpace());

		// The separator is between the style buttons and the color button.
		JSeparator verticalSeparator = new JSeparator(SwingConstants.VERTICAL);
		// ----------------------------------------
		int height = _txtColorBtn.getPreferredSize().height;
		dim = verticalSeparator.getPreferredSize();
		dim.height = height;
		verticalSeparator.setPreferredSize(dim);
		verticalSeparator.setMaximumSize(new Dimension(dim));
		// ----------------------------------------
		midLeftSecondRow.add(verticalSeparator);
		midLeftSecondRow.add(createExpandingHorizontalSpace());
		
		midLeftSecondRow.add(_txtColorBtn);
		midLeftSecondRow.add(createExpandingHorizontalSpace());

		// Everything is in the middle row which is partitioned between midLeftColumn & midRightColumn
		
		midRightColumn.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),_i18n.getString("textPadding"),
									 TitledBorder.CENTER,
									 TitledBorder.TOP,
									 _dlgFont),
			BorderFactory.createEmptyBorder(0, 5, 0, 7)));
		// Minimum, preferred and maximum are all 25 by 25, so the layout cannot resize the padding
		// field.
		dim = new Dimension(25, 25);
		_paddingFld.setFont(_dlgFont);
		_paddingFld.setMinimumSize(dim);
		_paddingFld.setPreferredSize(new Dimension(dim));
		_paddingFld.setMaximumSize(new Dimension(dim));
		
		midRightColumn.add(createExpandingVerticalSpace());
		midRightColumn.add(_paddingFld);
		midRightColumn.add(createExpandingVerticalSpace());

		bottomLeftColumn.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),_i18n.getString("textAlignment"),
									 TitledBorder.LEFT,
									 TitledBorder.TOP,
									 _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));

		// Glue above and below centres the two alignment pickers vertically in their column.
		bottomLeftColumn.add(Box.createVerticalGlue());
		bottomLeftColumn.add(_alignHorizontalBtn);
		bottomLeftColumn.add(_alignVerticalBtn);
		bottomLeftColumn.add(Box.createVerticalGlue());
		
		// The panel contains an EtchedBorder showing "Spacing"
		bottomMiddleTable.setBorder(BorderFactory.createCompoundBorder(
			new MyAATitledBorder(new EtchedBorder(),_i18n.getString("TextSpacing"),
									 TitledBorder.LEFT,
									 TitledBorder.TOP,
									 _dlgFont),
			BorderFactory.createEmptyBorder(0, 0, 3, 0)));
		
		bottomMiddleTable.add(Box.createHorizontalStrut(5));
		
		// Labels for the two spacing fields.
		JPanel p1 = new JPanel(new GridLayout(2,1));
		p1.setOpaque(false);
		JLabel lblTmp;
		lblTmp = new JLabel(_i18n.getString("TextParagraphSpacing"));
		lblTmp.setFont(_dlgFont);
		// Width is set to 1000 with the label's preferred height, and the same dim object is
		// reused for the second label, so both share the first label's height.
		dim = lblTmp.getPreferredSize();
		dim.width = 1000;
		lblTmp.setMaximumSize(dim);
		p1.add(lblTmp);
		lblTmp = new JLabel(_i18n.getString("TextLineSpacing"));
		lblTmp.setFont(_dlgFont);
		lblTmp.setMaximumSize(dim);
		p1.add(lblTmp);
		bottomMiddleTable.add(p1);
		// -------------------------------------
		JPanel jpTmp = new JPanel(new GridLayout(2,1));
		jpTmp.setOpaque(false);
		// Measured from the 4-column field before the dialog font is applied, and shared by both
		// spacing fields so they come out the same size.
		dim = _lineSpacingFld.getPreferredSize();
		_lineSpacingFld.setFont(_dlgFont);
		_lineSpacingFld.setMaximumSize(dim);
		jpTmp.add(_lineSpacingFld);
		_wrappedLineSpacingFld.setFont(_dlgFont);
		_wrappedLineSpacingFld.setMaximumSize(dim);
		jpTmp.add(_wrappedLineSpacingFld);
		bottomMiddleTable.add(jpTmp);
		// -------------------------------------
		p1 = new JPanel(new GridLayout(2,1));
		p1.setOpaque(false);
		lblTmp = new JLabel(" pt");
		lblTmp.setFont(_dlgFont);
		// The preferred size of " pt" at the dialog font, reused for both unit labels.
		dim = lblTmp.getPreferredSize();
		lblTmp.setMaximumSize(dim);
		p1.add(lblTmp);
		lblTmp = new JLabel(" pt");
		lblTmp.setFont(_dlgFont);
		lblTmp.setMaximumSize(dim);
		p1.add(lblTmp);
		bottomMiddleTable.add(p1);
		
		bottomMiddleTable.add(Box.createHorizontalStrut(3));

	
	
	}	// End of layoutPanel method...

	/**
	 * Holds the nine values and posts itself to the event queue from its own constructor; run then
	 * replays setAttributes on the event thread. Creating an instance is the whole call.
	 */
	public class setAttributesOnSwingThread implements Runnable
	{
		protected Integer fontStyle;
		protected Integer fontSize;
		protected String  fontName;
		protected Integer horzTxtAlignment;
		protected Integer verTxtAlignment;
		protected ExtColor txtColor;
		protected ExtInsets padding;
		protected Float lineSpace;
		protected Float wrappedLineSpace;
		public setAttributesOnSwingThread(Integer fontStyle,
										 Integer fontSize,
										 String fontName,
										 Integer horzTxtAlignment,
										 Integer verTxtAlignment,
										 ExtColor txtColor,
										 ExtInsets padding,
										 Float lineSpace,
										 Float wrappedLineSpace)
		{
			this.fontStyle= fontStyle;
			this.fontSize= fontSize;
			this.fontName= fontName;
			this.horzTxtAlignment = horzTxtAlignment;
			this.verTxtAlignment = verTxtAlignment;
			this.txtColor = txtColor;
			this.padding = padding;
			this.lineSpace = lineSpace;
			this.wrappedLineSpace = wrappedLineSpace;
			// Posted only after every field is assigned, so run always sees complete values.
			SwingUtilities.invokeLater(this);
			return;
		} // end of constructor
		
		public void run()
		{
			setAttributes(fontStyle, 
						 fontSize, 
						 fontName, 
						 horzTxtAlignment, 
						 verTxtAlignment, 
						 txtColor, 
						 padding, 
						 lineSpace, 
						 wrappedLineSpace);
			return;
		} // run method...
	} // End of setAttributesOnSwingThread inner class...


	///////////////////////////////////////////////////////////////////////////////////////////
	public synchronized void setAttributes(Integer fontStyle,
										   Integer fontSize,
										   String fontName,
										   Integer horzTxtAlignment,
										   Integer verTxtAlignment,
										   ExtColor color,
										   ExtInsets padding,
										   Float lineSpace,
										   Float wrappedLineSpace) {
		// A null argument means there is no value to show: that widget is blanked (or shows the
		// background colour) and its "style" property is set to null.
		int i;
		// Make sure you are on the Swing Thread...
		if(!SwingUtilities.isEventDispatchThread())
		{
			// Off the event thread the call is re-posted and returns at once, so the widgets are
			// not yet updated when the caller continues.
			new setAttributesOnSwingThread(fontStyle, 
									 fontSize, 
									 fontName, 
									 horzTxtAlignment, 
									 verTxtAlignment, 
									 color, 
									 padding,
									 lineSpace,
									 wrappedLineSpace);
			return;
		}
		// bIgnoreChanges stays true while the widgets are rewritten below and is set back to false
		// only at the end of this method.
		bIgnoreChanges = true;
		
		// Correct the misspelled font family name
		if (fontName != null && fontName.equals("SanSerif"))	fontName = "SansSerif";

		// Stored on the bold button only; commit reads the style bits for all three style buttons
		// from here.
		_boldBtn.putClientProperty("style", fontStyle);
		_boldBtn.setSelected(false);
		_italicBtn.setSelected(false);
		_underlineBtn.setSelected(false);
		if (fontStyle != null)
		{
			// Example: for fontStyle 5, 5 & Font.BOLD (1) is 1, so bold is selected; 5 &
			// Font.ITALIC (2) is 0, so italic is not; 5 & 4 is 4, so underline is selected.
			_boldBtn.setSelected(0 != (fontStyle.intValue() & Font.BOLD));
			_italicBtn.setSelected(0 != (fontStyle.intValue() & Font.ITALIC));
			_underlineBtn.setSelected(0 != (fontStyle.intValue() & 4));
		}
		_fontSizeCb.putClientProperty("style", fontSize);
		// " " is not a preset size, but the combo is editable, so it simply shows as blank.
		if (fontSize == null) _fontSizeCb.setSelectedItem(" "); 
		else
		{
			_fontSizeCb.setSelectedItem(fontSize.toString());
		}
		
		_fontNameCb.putClientProperty("style", fontName);
		if (fontName == null)
			_fontNameCb.setSelectedItem(" ");
		else
		{
			boolean bFontFound = false;
			// bFontFound is set when the name is found in _fontNames. An unknown name clears the
			// stored name and selects the blank entry.
			for (i = 0; i < _fontNames.length; i++)
			{
				// Exact, case-sensitive comparison with the installed names. The scan carries on
				// past a match, and any match sets bFontFound.
				if (fontName.equals(_fontNames[i]))
				{
					_fontNameCb.setSelectedItem(fontName);
					bFontFound = true;
				} // endif fontname...
			} // endfor for loop...
			if (!bFontFound) 
			{	
				_fontNameCb.putClientProperty("style", null);
				_fontNameCb.setSelectedItem(" ");
			}
		} // end else not null fontName...
		
		_alignHorizontalBtn.putClientProperty("style", horzTxtAlignment);
		// -1 selects nothing in the picker, matching the value given in the constructor.
		if (horzTxtAlignment == null) _alignHorizontalBtn.setSelectedValue(-1);
		else 
		{
			_alignHorizontalBtn.setSelectedValue(horzTxtAlignment);
		}

		_alignVerticalBtn.putClientProperty("style", verTxtAlignment);
		if (verTxtAlignment == null) _alignVerticalBtn.setSelectedValue(-1);
		else 
		{
			_alignVerticalBtn.setSelectedValue(verTxtAlignment);
		}

		_txtColorBtn.putClientProperty("style", color);
		// With no colour the button shows the panel background, while its "style" property stays
		// null, so commit's comparison is against null.
		if (color == null) _txtColorBtn.setColor(new ExtColor(getBackground()));
		else
		{
			_txtColorBtn.setColor(color);
		}

		_paddingFld.putClientProperty("style", padding);
		if (padding == null)
		{
			_paddingFld.setText("");
		}
		else 
		{
			// Only the left inset is shown; commit writes the typed value to all four sides.
			_paddingFld.setText(String.valueOf(padding.left));
		}
		updateToggleBtn(_boldBtn);
		updateToggleBtn(_italicBtn);
		updateToggleBtn(_underlineBtn);
		
		// Float.toString is used, so for example 1.5f shows as "1.5" and 2f as "2.0".
		_lineSpacingFld.putClientProperty("style", lineSpace);
		if (lineSpace == null)
			_lineSpacingFld.setText("");
		else
			_lineSpacingFld.setText(lineSpace.toString());
		
		_wrappedLineSpacingFld.putClientProperty("style", wrappedLineSpace);
		if (wrappedLineSpace == null)
			_wrappedLineSpacingFld.setText("");
		else
			_wrappedLineSpacingFld.setText(wrappedLineSpace.toString());
		
		// enable the Math button panel only while in text edit mode...
		Enumeration eMathBtns = null;
		PopupButton myButton;
		// Stays false unless a current map exists and is in text edit mode, because
		// actionPerformed inserts into the text being edited.
		boolean bShouldBeEnabled = false;
		
		if (_styleMod._currentCMap != null && 
			_styleMod._currentCMap.isInTextEditMode())
		{		
			bShouldBeEnabled = true;
		}
		// Every stored math button is updated, and this runs again on each refresh from commit or
		// setEnabled.
		eMathBtns = _vMathButtons.elements();
		while(eMathBtns.hasMoreElements())
		{
			myButton = (PopupButton) eMathBtns.nextElement();
			myButton.setEnabled(bShouldBeEnabled);
		} // end of math button declarations...
		
		bIgnoreChanges = false;
	} // end of setAttributes method...

	///////////////////////////////////////////////////////////////////////////////////////////
	public void commitStyleChange(Object obj, int type) {
		// Asynchronous: constructing the runnable posts it. obj is the widget that changed and is
		// matched by identity in run.
		new commitStyleChangeOnSwingThread(obj, type);
	} // End of commitStyleChange method
	
	public class commitStyleChangeOnSwingThread implements Runnable 
	{
		protected Object obj; 
		protected int type;
		public commitStyleChangeOnSwingThread(Object obj, int type) 
		{

			this.obj = obj;
			this.type = type;
			javax.swing.SwingUtilities.invokeLater(this);
			return;
		} // end of commitStyleChange... 
	
		public void run() {
			// While the panel is disabled the change is dropped and nothing is sent.
			if (!isEnabled()) return;
    		// These are the values stored by the last setAttributes. Each branch below replaces at
    		// most one of them before the final refresh.
    		Integer fontStyle = (Integer)_boldBtn.getClientProperty("style");
			Integer fontSize = (Integer)_fontSizeCb.getClientProperty("style");
			String fontName = (String)_fontNameCb.getClientProperty("style");
			Integer horzTxtAlignment = (Integer)_alignHorizontalBtn.getClientProperty("style");
			Integer verTxtAlignment = (Integer)_alignVerticalBtn.getClientProperty("style");
			ExtColor txtColor = (ExtColor)_txtColorBtn.getClientProperty("style");
			ExtInsets padding = (ExtInsets)_paddingFld.getClientProperty("style");
			Float lineSpace = (Float)_lineSpacingFld.getClientProperty("style");
			Float wrappedLineSpace = (Float)_wrappedLineSpacingFld.getClientProperty("style");
		
	
			// attribute name, value
			String attributeName = null;
			Object attributeValue = null;
			
			if (obj == _boldBtn)
			{
				// apply new style to whole or selected text...
	            attributeName = "text.font.style";
				// XOR flips only the bold bit. Stored 3 gives 3 ^ 1 = 2, and the value sent is
				// 0xff10 | (1 & 2) = 0xff10. From null the style becomes 1 and the value sent is
				// 0xff11.
				fontStyle = (fontStyle == null) ? new Integer(Font.BOLD) : new Integer(fontStyle.intValue() ^ Font.BOLD);
				attributeValue = new Integer(0xff10 | (Font.BOLD & fontStyle.intValue()));
			} // end check for bold button pressed...
			else if (obj == _italicBtn)
			{
				// apply new style to whole or selected text...
	            attributeName = "text.font.style";
				fontStyle = (fontStyle == null) ? new Integer(Font.ITALIC) : new Integer(fontStyle.intValue() ^ Font.ITALIC);
				// Example: stored 0 gives 0 ^ 2 = 2, so the value sent is 0xff20 | 2 = 0xff22.
				attributeValue = new Integer(0xff20 | (Font.ITALIC & fontStyle.intValue()));
			} // end check for italic button pressed...
			else if (obj == _underlineBtn)
			{
				// apply new style to whole or selected text...
	            attributeName = "text.font.style";
				fontStyle = (fontStyle == null) ? new Integer(4) : new Integer(fontStyle.intValue() ^ 4);
				// Bit 4 is paired with underline. Stored 4 gives 0, so the value sent is 0xff40 |
				// 0 = 0xff40.
				attributeValue = new Integer(0xff40 | (4 & fontStyle.intValue()));
			} // end check for underline button pressed...
			else if (obj == _alignHorizontalBtn)
			{
				// underlying graphic entities set state changed...
				Integer newHorzTxtAlignment = (Integer)_alignHorizontalBtn.getSelectedValue();
				// No selection, or the same value as stored, sends nothing.
				if (newHorzTxtAlignment == null) return;
			    if (horzTxtAlignment != null && newHorzTxtAlignment.intValue() == horzTxtAlignment.intValue()) return;
				attributeValue = horzTxtAlignment = newHorzTxtAlignment;
	            attributeName = "text.horizontal_alignment";
			} // end check for horizontal text alignment up / down arrow set button pressed...
			else if (obj == _alignVerticalBtn)
			{
				// underlying graphic entities set state changed...
				Integer newVerTxtAlignment = (Integer)_alignVerticalBtn.getSelectedValue();
				if (newVerTxtAlignment == null) return;
			    if (verTxtAlignment != null && newVerTxtAlignment.intValue() == verTxtAlignment.intValue()) return;
				attributeValue = verTxtAlignment = newVerTxtAlignment;
	            attributeName = "text.vertical_alignment";
			} // end check for vertical text alignment up / down arrow set button pressed...
		
			else if (obj == _fontSizeCb)
			{
				try
				{
					// Non-numeric text makes the Integer constructor throw, and the empty catch
					// leaves attributeValue null.
					attributeValue = new Integer( (String)_fontSizeCb.getSelectedItem() );
				}
				catch (Exception e){}
				// Example: typing "abc" or "0" with 12 stored puts "12" back and sends nothing.
				// With no stored size the typed text is left in place.
				if (attributeValue == null || ((Integer)attributeValue).intValue() <= 0)
				{
					if (fontSize != null)
					{
						_fontSizeCb.putClientProperty("iTouchedIt", "true");
						_fontSizeCb.setSelectedItem(fontSize.toString());
					}
					return;
				}
			    // The same size as stored sends nothing.
			    if (fontSize != null && ((Integer)attributeValue).intValue() == fontSize.intValue()) return;
				fontSize = (Integer)attributeValue;
	            attributeName = "text.font.size";
			} // end check for font pt size combobox changed...
			else if (obj == _fontNameCb)
			{
				// underlying graphic entities set state changed...
				String newFontName = (String) _fontNameCb.getSelectedItem(); 
			    // A null name, the blank entry or the stored name sends nothing, so choosing " "
			    // never clears a font name.
			    if (newFontName == null || newFontName.equals(" ") || newFontName.equals(fontName)) return;
				fontName = newFontName;
				attributeValue = fontName;
	            attributeName = "text.font.name";
			} // end check for font name combobox button pressed...

			else if (obj == _lineSpacingFld)
			{
				// sets line spacing between lines of a paragraph...
				String valueStr = _lineSpacingFld.getText().trim();
				// An emptied field counts as 0, which clears the setting when a value was stored.
				if (valueStr.isEmpty()) valueStr = "0";
				
				// Assume there was no change and reset to original value...
				float newSpace = 0.0f;
				if (lineSpace != null) newSpace = lineSpace.floatValue();
				float curSpace = newSpace;
				// Unparsable text leaves curSpace equal to the stored value, so it falls into the
				// reset branch below. Example: stored 1.5, typed "x", and the field goes back to
				// "1.5".
				try { curSpace = Float.parseFloat(valueStr); } catch(NumberFormatException e) {}
				
				// Validate the new value...
				if (curSpace == newSpace || curSpace < 0) 
				{	
					// A stored 0, or no stored value, shows as empty text rather than "0.0".
					_lineSpacingFld.setText((newSpace == 0) ? "" : "" + newSpace);
					return;
				}
				// a value of 0 clears the line space setting.
	            attributeName = "text.blank.line.height";
				// Example: with 2.0 stored, an emptied field becomes "0", passes the check, and
				// null is sent for text.blank.line.height.
				attributeValue = curSpace == 0 ? null : new Float(curSpace);
			} // end check for line spacing fld pressed...
			else if (obj == _wrappedLineSpacingFld)
			{
				// sets line spacing between wrapped lines...
				String valueStr = _wrappedLineSpacingFld.getText().trim();
				if (valueStr.isEmpty()) valueStr = "0";
				
				// Assume there was no change and reset to original value...
				float newSpace = 0.0f;
				if (wrappedLineSpace != null) newSpace = wrappedLineSpace.floatValue();
				float curSpace = newSpace;
				// Same rule as the paragraph field: text that does not parse keeps curSpace at the
				// stored value and is reset below.
				try { curSpace = Float.parseFloat(valueStr); } catch(NumberFormatException e) {}
				
				// Validate the new value...
				if (curSpace == newSpace || curSpace < 0) 
				{	
					_wrappedLineSpacingFld.setText((newSpace == 0) ? "" : "" + newSpace);
					return;
				}
				// a value of 0 clears the line spacing setting.
	            attributeName = "text.font.leading";
				// Example: with 1.2 stored, typing 3 sends 3.0 as text.font.leading, and typing 0
				// sends null.
				attributeValue = curSpace == 0 ? null : new Float(curSpace);
			} // end check for line spacing fld pressed...
			else if (obj == _paddingFld)
			{
				// underlying graphic entities set state changed...
				String newPadding = _paddingFld.getText();
				String valueStr = newPadding.trim();
				// An empty padding field is left empty and sends nothing, unlike the spacing
				// fields, which treat empty as 0.
				if (valueStr.equals("")) return;
				int iPadding = -999999;
				// -999999 marks a failed parse, so typing that number itself is treated the same
				// way. Example: "3x" puts back the stored left inset, or empty if none is stored.
				try { iPadding = Integer.parseInt(valueStr); } catch(NumberFormatException e) {}
				if (iPadding == -999999)
				{	
					newPadding = "";
					if (padding != null) newPadding = "" + padding.left;
	    			_paddingFld.setText(newPadding);
					return;
				}
			    // Compared only with the left inset, which is the value the field shows.
			    if (padding != null && padding.left == iPadding) return;
	            attributeName = "insets";
				// Example: "4" sends insets of 4 on all four sides under the name "insets".
				attributeValue = padding = new ExtInsets(iPadding, iPadding, iPadding, iPadding);
			} // end check for actual change in insets...
				
			else if (obj == _txtColorBtn)
			{
				// apply new color to whole or selected text...
				ExtColor newTxtColor = _txtColorBtn._currentColor;
				// Sends nothing if it is the same object or ExtColor.equals reports the stored
				// colour.
				if (newTxtColor == txtColor || newTxtColor.equals(txtColor)) return;
				txtColor = newTxtColor;
		        attributeName = "text.color";
				attributeValue = newTxtColor;
			} // end check of changed color.
			
			// set other selected objects, at minimum, the selected nodes
			_styleMod.setSelectedEntitiesAttribute(attributeName, attributeValue);
			setAttributes(fontStyle, fontSize, fontName, horzTxtAlignment, verTxtAlignment, txtColor, padding, lineSpace, wrappedLineSpace);
			return;
		} // run method...
	} // End of commitStyleChangeOnSwingThread inner class...
	
///////////////////////////////////////////////////////////////////////////////////////////

	public class setEnabledOnSwingThread implements Runnable 
	{
		/**
		 * Target state, applied in run on the event thread.
		 */
		protected boolean bEnabled;
		public setEnabledOnSwingThread(boolean bEnabled) 
		{

			this.bEnabled = bEnabled;
			javax.swing.SwingUtilities.invokeLater(this);
			return;
		} // end of constructor... 
	
		/**
		 * Disabling turns off both enabled and editable states. Enabling restores them and then
		 * replays setAttributes from the stored "style" values, so the widgets and the math
		 * buttons' enabled state match the stored attributes again.
		 */
		public void run() {
			if(!bEnabled)
			{
				_fontSizeCb.setEnabled(false);
				_fontNameCb.setEnabled(false);
				_paddingFld.setEnabled(false);
				_alignHorizontalBtn.setEnabled(false);
				_alignVerticalBtn.setEnabled(false);
				_lineSpacingFld.setEnabled(false);
				_wrappedLineSpacingFld.setEnabled(false);
				_tpMathCharSet.setEnabled(false);
				_fontSizeCb.setEditable(false);
				_paddingFld.setEditable(false);
				_lineSpacingFld.setEditable(false);
				_wrappedLineSpacingFld.setEditable(false);
				setCompDisabled(_boldBtn);
				setCompDisabled(_italicBtn);
				setCompDisabled(_txtColorBtn);
			}
			else
			{
				_fontSizeCb.setEnabled(true);
				_fontNameCb.setEnabled(true);
				_paddingFld.setEnabled(true);
				_lineSpacingFld.setEnabled(true);
				_wrappedLineSpacingFld.setEnabled(true);
				_tpMathCharSet.setEnabled(true);
				_fontSizeCb.setEditable(true);
				_paddingFld.setEditable(true);
				_lineSpacingFld.setEditable(true);
				_wrappedLineSpacingFld.setEditable(true);

				_boldBtn.setEnabled(true);
				_italicBtn.setEnabled(true);
				_alignHorizontalBtn.setEnabled(true);
				_alignVerticalBtn.setEnabled(true);
				_txtColorBtn.setEnabled(true);
			
				// The stored values survive while the panel is disabled, because disabling never
				// clears them.
				Integer fontStyle = (Integer)_boldBtn.getClientProperty("style");
				Integer fontSize = (Integer)_fontSizeCb.getClientProperty("style");
				String   fontName = (String)_fontNameCb.getClientProperty("style");
				Integer horzTxtAlignment = (Integer)_alignHorizontalBtn.getClientProperty("style");
				Integer verTxtAlignment = (Integer)_alignVerticalBtn.getClientProperty("style");
				ExtColor txtColor = (ExtColor)_txtColorBtn.getClientProperty("style");
				ExtInsets padding = (ExtInsets)_paddingFld.getClientProperty("style");
				Float lineSpace = (Float)_lineSpacingFld.getClientProperty("style");
				Float wrappedLineSpace = (Float)_wrappedLineSpacingFld.getClientProperty("style");

				setAttributes(fontStyle, fontSize, fontName, horzTxtAlignment, verTxtAlignment, txtColor, padding, lineSpace, wrappedLineSpace);
			}
			// Runs after the widgets in both branches.
			superSetEnabled(bEnabled);
			return;
		} // run method...
	} // End of setEnabledOnSwingThread inner class...

	///////////////////////////////////////////////////////////////////////////////////////////
	public void setEnabled(boolean bEnabled) {
		// Always posted, even when already on the event thread, so the enabled state changes after
		// this method returns.
		new setEnabledOnSwingThread(bEnabled);
		return;
	} // end of setEnabled method...
	
	
	///////////////////////////////////////////////////////////////////////////////////////////
	public void actionPerformed( ActionEvent e )
	{
		TextEditHandler textEditHandler;
		StringTokenizer st;
		String strDesiredIndex, strText;
		GraphicalNode gn;
		int iStartOfPaste, iDesiredIndex;
		iStartOfPaste = iDesiredIndex = 0;

		// The command must split on ':' into exactly two tokens, the index and then the text. Any
		// other shape, including text that itself contains ':', is ignored.
		st = new StringTokenizer(e.getActionCommand(), ":");
		if (st.countTokens() != 2)
		{
			return;
		}
		
		strDesiredIndex = st.nextToken();
		strText = st.nextToken();
		// Text starting with '0', or a map not in text edit mode, inserts nothing.
		if( strText.charAt(0) == '0' ||  !_styleMod._currentCMap.isInTextEditMode() ) 
		{	
			return;
		}
		// Ask for the matrix size:
		if (strText.startsWith("mtableDLG_"))
		{
			// The sizes start at 10 by 10. "mtableDLG_rows" starts rows at 1 and "mtableDLG_cols"
			// starts columns at 1. "mtableDLG_rows&cols" ends in "&cols", so it keeps both at 10.
			int iRows = 10, iCols = 10;
			if (strText.endsWith("_rows")) iRows = 1;
			if (strText.endsWith("_cols")) iCols = 1;
			
			mtableDLG mtDlg = new mtableDLG(_styleMod, iRows, iCols);
	        mtDlg.centerOnCoreWnd();
			mtDlg.setVisible(true);
			// _bOK is read after setVisible returns. Cancel leaves it false, and then nothing is
			// inserted.
			if (!mtDlg._bOK)
			{
				return;
			}
			// The command is replaced by a table of the chosen size; for example, 2 by 3 gives the
			// prefix "(6)".
			strText = mtable(mtDlg._iRows, mtDlg._iCols);
		} // end check for matrix size dialog...
		//--------------------------------------------------
		// Obtain the associated node in the SSM
		GraphicalEntity selectedEntity = (GraphicalEntity)_styleMod._currentCMap.getSelectedGraphicalEntitys().nextElement();
		if( selectedEntity instanceof GraphicalNode )
		{
			Object savedSelectedText[] = null;
			iDesiredIndex = 0;
            try
            {
				// "(n) text": n is how far to move the cursor back after inserting
				iStartOfPaste = strText.indexOf(")");
            	// Example: "(2) <mfrac> ..." sets iDesiredIndex to 2 and the text to "<mfrac>
            	// ...", after skipping ") ". A plain symbol with no ')' makes substring throw, so
            	// it is inserted unchanged with index 0.
            	iDesiredIndex = Integer.parseInt(strText.substring(1, iStartOfPaste));
            	strText = strText.substring(iStartOfPaste + 2);
            }
            catch (Exception exc) 
			{
				// problem not worthy of error message.
			}

			gn = (GraphicalNode)selectedEntity;
			textEditHandler = _styleMod._currentCMap.getTextEditHandler();
			// MathMLUtils.isMathML on the prefix-stripped text picks the path below. The draw
			// handler check decides whether the label must first be converted.
			boolean bNteIsMathML = MathMLUtils.isMathML(strText);
			boolean bNteHandlerIsMLR = false;
			Object gndh = gn.getDrawHandler();
			if (gndh instanceof AbstractMLItem)
			{
				bNteHandlerIsMLR = true;
			}
			
			// Any selected text is removed before inserting. When something was removed, insertion
			// is forced into insert mode.
			savedSelectedText = textEditHandler.removeSelectedText();
			// Protect user insert mode in case text was selected...
			boolean bInsertMode = textEditHandler.getInsertMode();
			if (savedSelectedText != null)
			{
				_styleMod._currentCMap.redrawEntity(gn);
				bInsertMode = true;
			} // end check for saved selected text...
			if (!bNteIsMathML)
			{
				// Plain text uses the user's insert mode unless a selection was removed. Removed
				// text is not put back on this path.
				if (textEditHandler.addText(strText, bInsertMode) != null)
				{
					if (!strDesiredIndex.equals("NONE"))
					{
					}
					// After the redraw the cursor steps back iDesiredIndex places from where the
					// insertion left it.
					_styleMod._currentCMap.redrawEntity(gn);
					// if material was copied we must leave the cursor as is...
					textEditHandler.setCursorPos(textEditHandler.getCursorPos() - iDesiredIndex);
				} // end check for insert of straight text with no mathml
			} // end check for add text
			else // is MathML
			{
				// If it is MathML be sure the node has an ML handler...
				if (!bNteHandlerIsMLR)
				{
					// When the draw handler is not an AbstractMLItem, the plain label is escaped
					// with MathMLUtils.encodeSpecialCharacters, wrapped as one mtext in a math
					// root, set on the node and redrawn before the MathML is added.
					String strLabel = gn.getNodeLabel();
					StringBuffer strBuf = new StringBuffer();
					strBuf.append("<math xmlns=\"http://www.w3.org/1998/Math/MathML\">");
					strBuf.append(" <mrow> <mtext> ");
					strBuf.append(MathMLUtils.encodeSpecialCharacters(strLabel));					
					strBuf.append(" </mtext> </mrow> ");
					strBuf.append("</math>");
					gn.getNodeRef().setLabel(strBuf.toString());
					_styleMod._currentCMap.redrawEntity(selectedEntity);
				} // end check that NTEhandler is MLR...
				
				// MathML is always inserted in insert mode, whatever the user's mode.
				if (textEditHandler.addText(strText, true) != null)
				{
					_styleMod._currentCMap.redrawEntity(gn);
					// if material was copied we must leave the cursor as is...
					textEditHandler.setCursorPos( textEditHandler.getCursorPos() - iDesiredIndex );
				}
				// If some text was saved and removed from selection
				// Add it back in at the end...
				if (savedSelectedText != null)
				{
					// The first element of the removed selection is taken as a String and added
					// back at the cursor after the new fragment has been inserted.
					String savedStr = (String)savedSelectedText[0];
					// Paste it in...
					if(textEditHandler.addText(savedStr, true) != null)
					{
						_styleMod._currentCMap.redrawEntity(gn);
						// Move cursor back to next element on button press only
						if (iDesiredIndex != 0)
						{
							// Only for picks whose "(n)" prefix is not 0 does the cursor then move
							// forward one place.
							textEditHandler.setCursorPos(textEditHandler.getCursorPos() + 1);
						}
					} // end check for retrieved objects being added...
				} // end check for retrieved text that was removed from box...
			} // end check for MathML handler, which is also valid for plain text...
				
			// Tell the correct window to come alive!
			_styleMod._currentCMap.getContainingCoreWnd().toFront();
			// Raises the map's window and gives the map focus, so typing continues there after the
			// click in this panel.
			_styleMod._currentCMap.requestFocus();
		} // end check for graphical node...
	} // end of actionPerformed method...


	///////////////////////////////////////////////////////////////////////////////////////////
	protected Vector _vMathButtons = new Vector();
	
	/**
	 * Each String[][] is one popup grid laid out row by row, and each cell is the text sent to
	 * actionPerformed. Symbol cells carry no "(n)" prefix, so they are inserted as they are with
	 * no cursor step back.
	 */
	public static final String[][] MathEquality = 
	{{"\u2264", "\u2265"},
	 {"\u227a", "\u227b"},
	 {"\u22b2", "\u22b3"},
	 {"\u2260", "\u2261"},
	 {"\u2248", "\u2245"},
	 {"\u221d", "0"}};
	
	public static final String[][] MathOperator = 
	{{"\u00b1", "\u2213"},
	 {"\u00d7", "\u00f7"},
	 {"\u2217", "\u22c5"},
	 {"\u2218", "\u2219"},
	 {"\u2297", "\u2295"}};
	
	/**
	 * Rows of three cells; grids need not share a shape with the two-column tables above.
	 */
	public static final String[][] MathArrow = 
	{{"\u2190", "\u2194", "\u2192"},
	 {"\u2191", "\u2195", "\u2193"},
	 {"\u21d0", "\u21d4", "\u21d2"},
	 {"\u21d1", "\u21d5", "\u21d3"},
	 {"\u21a6", "\u21b2", "\u2329"}};
	
	public static final String[][] MathSymbol = 
	{{"\u2202", "\u2207", "\u221e"},
	 {"\u2111", "\u211c", "\u2135"},
	 {"\u2220", "\u22a5", "\u221f"},
	 {"\u2113", "\u2118", "\u00b0"},
	 {"\u210f", "\u222b", "\u22c4"},
	 {"\u220f", "\u2210", "\u2211"}};
	
	public static final String[][] MathLogic = 
	{{"\u2234", "\u2235"},
	 {"\u220d", "\u2203"},
	 {"\u2200", "\u00ac"},
	 {"\u2227", "\u2228"}};
	
	public static final String[][] MathSet = 
	{{"\u2208", "\u2209"},
	 {"\u222a", "\u2229"},
	 {"\u22c3", "\u22c2"},
	 {"\u2282", "\u2283"},
	 {"\u2286", "\u2287"},
	 {"\u2284", "\u2205"}};
	
	/**
	 * Seven rows of four cells.
	 */
	public static final String[][] MathGreekLower =
	{{"\u03b1", "\u03b2", "\u03c7", "\u03b4"}, 
	 {"\u03b5", "\u03d5", "\u03c6", "\u03b3"},
	 {"\u03b7", "\u03b9", "\u03ba", "\u03bb"},
	 {"\u03bc", "\u03bd", "\u03bf", "\u03c0"},
	 {"\u03d6", "\u03b8", "\u03d1", "\u03c1"},
	 {"\u03c3", "\u03c2", "\u03c4", "\u03c5"},
	 {"\u03c9", "\u03be", "\u03c8", "\u03b6"}};
	
	public static final String[][] MathGreekUpper =
	{{"\u0391", "\u0392", "\u03a7", "\u0394"},
	 {"\u0395", "\u03a6", "\u0393", "\u0397"},
	 {"\u0399", "\u039a", "\u039b", "\u039c"},
	 {"\u039d", "\u039f", "\u03a0", "\u0398"},
	 {"\u03a1", "\u03a3", "\u03a4", "\u03a5"},
	 {"\u03a9", "\u039e", "\u03a8", "\u0396"}};
	 
	 // FENCES ---------------------------------------------------
	public static final String[][] MathFenced =
	{{mfenced("(", ")"), mfenced("[", "]"), mfenced("{", "}"), mfenced("&lt;", "&gt;")},
	 {mfenced("|", "|"), mfenced("\u2016", "\u2016"), mfenced("\u230a", "\u230b"), mfenced("\u2308", "\u2309")},
	 {mfenced("[", "["), mfenced("]", "]"), mfenced("]", "["), mfenced("[", ")")},
	 {mfenced("|", "&gt;"), mfenced("&lt;", "|"), mfenced("&lt;", "|", "&gt;"), mfenced("(", "]")},
	 {mfenced("(", ""), mfenced("", ")"), mfenced("[", ""), mfenced("", "]")},
	 {mfenced("{", ""), mfenced("", "}"), mfenced("&lt;", ""), mfenced("", "&gt;")},
	 {mfenced("|", ""), mfenced("", "|"), mfenced("\u2016", ""), mfenced("", "\u2016")}};
	 
	/**
	 * Callers pass "&lt;" and "&gt;" rather than raw characters because the inserts land in XML
	 * attribute values.
	 */
	public static String mfenced(String insert1, String insert2)
	{
		// Example: mfenced("(", ")") gives "(1) <mfenced open=\"(\" close=\")\"> <mtext> </mtext>
		// </mfenced>". It has one empty mtext slot, so the cursor steps back 1 after insertion.
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("(1) <mfenced open=\"");
		strBuf.append(insert1);
		strBuf.append("\" close=\"");
		strBuf.append(insert2);
		strBuf.append("\"> <mtext> </mtext> </mfenced>");
		return (strBuf.toString());				
	}
	/**
	 * An inner mfenced with an empty open and close insert2 sits inside the outer fence. That
	 * gives two empty slots and the "(2)" prefix. "&lt;", "|", "&gt;" gives an outer "&lt;" and
	 * "&gt;" with an inner "|".
	 */
	public static String mfenced(String insert1, String insert2, String insert3)
	{
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("(2) <mfenced open=\"");
		strBuf.append(insert1);
		strBuf.append("\" close=\"");
		strBuf.append(insert3);
		strBuf.append("\"> ");
		strBuf.append("<mfenced open=\"\" close=\"");
		strBuf.append(insert2);
		strBuf.append("\"> <mtext> </mtext> </mfenced>");
		strBuf.append(" <mtext> </mtext> </mfenced>");
		return (strBuf.toString());				
	}
	
	// SCRIPTS ---------------------------------------------------
	
	public static final String[][] MathScripts =
	{{"(2) <mmultiscripts> <mtext> </mtext> <none> <mtext> </mtext> </mmultiscripts>", 
	 "(2) <mmultiscripts> <mtext> </mtext> <mtext> </mtext> <none> </mmultiscripts>",
	 "(3) <mmultiscripts> <mtext> </mtext> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},

	{"(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <none> <mtext> </mtext> </mmultiscripts>",
	 "(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <mtext> </mtext> <none> </mmultiscripts>",
	 "(1) <mmultiscripts> <mtext> </mtext> <none> <none> <mprescripts/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},

	{"(1) <munderover> <mtext> </mtext> <none> <mtext> </mtext> </munderover>",
	 "(2) <munderover> <mtext> </mtext> <mtext> </mtext> <none> </munderover>",
	 "(2) <munderover> <mtext> </mtext> <mtext> </mtext> <mtext> </mtext> </munderover>"}};

   // SUM/INT---------------------------------------------------
   public static final String[][] MathSumInt =
	{{"(2) <mfrac> <mtext> </mtext> <mtext> </mtext> </mfrac>", 
	 "(1) <msqrt> <mtext> </mtext> </msqrt>",
	 "(1) <mroot> <mtext> </mtext> <mtext> </mtext> </mroot>"},
	 
	{"(0) <sum/>",
	"(0) <munderover> <sum/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <sum/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <int/>",
    "(0) <munderover> <int/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <int/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <Int/>",
	"(0) <munderover> <Int/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <Int/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <tint/>",
	"(0) <munderover> <tint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <tint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <conint/>",
	"(0) <munderover> <conint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <conint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <Conint/>",
	"(0) <munderover> <Conint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <Conint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"},
	
	{"(0) <Cconint/>",
	"(0) <munderover> <Cconint/> <mtext> </mtext> <mtext> </mtext> </munderover>",
	"(0) <mmultiscripts> <Cconint/> <mtext> </mtext> <mtext> </mtext> </mmultiscripts>"}};


	// TABLE---------------------------------------------------
	public static final String[][] MathTable =
	{{mtable(1, 2), mtable(2, 1), mtable(2, 2)},
	 {mtable(1, 3), mtable(3, 1), mtable(3, 3)},
	 {mtable(1, 4), mtable(4, 1), mtable(4, 4)},
	{"mtableDLG_rows", "mtableDLG_cols", "mtableDLG_rows&cols"}};
	
	/**
	 * Example: mtable(2, 2) gives "(4) <mtable> ", two "<mtr> " rows each holding two empty "<mtd>
	 * <mtext> </mtext> </mtd> " cells and closed by "</mtr> ", then "</mtable>". The prefix is
	 * rows * cols.
	 */
	public static String mtable(int rows, int cols)
	{
		int i, j;
		StringBuffer strBuf = new StringBuffer();
		// Prefix with the number of cells...
		strBuf.append("(" + (rows * cols) + ") <mtable> ");

		for (i = 0; i < rows; ++i)
		{
			strBuf.append("<mtr> ");
			for (j = 0; j < cols; ++j)
				strBuf.append("<mtd> <mtext> </mtext> </mtd> ");
			strBuf.append("</mtr> ");
		}
		strBuf.append("</mtable>");
		
		return(strBuf.toString());
	}

	/**
	 * Each row gives the icon base name, the grid font name and the cell table, read in this order
	 * by the constructor. The 12 rows fill the 3 by 4 grid.
	 */
	public static final Object[][] MathButtons =
	{{"Equality", "Serif", MathEquality},
	 {"Operators", "Lucida Sans", MathOperator},
	 {"Arrows", "Lucida Sans", MathArrow},
	 {"Symbols", "Serif", MathSymbol},
	 {"Logic", "Serif", MathLogic},
	 {"Sets", "Serif", MathSet},
	 {"GreekLower", "Serif", MathGreekLower},
	 {"GreekUpper", "Serif", MathGreekUpper},
	 {"Fenced", "NONE", MathFenced},
	 {"Exponent", "NONE", MathScripts},
	 {"SumInt", "Serif", MathSumInt},
	 {"Table", "NONE", MathTable}};
	 
	/**
	 * Built in the constructor, added last by layoutPanel, and switched on or off by
	 * setEnabledOnSwingThread.
	 */
	protected StylePanel.ToolPanel _tpMathCharSet;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// JUST DEF AN INNER CLASS WHICH ASKS FOR SIZE OF MATRIX...
	public class mtableDLG extends CoreDialog implements ActionListener
	{
		/**
		 * The fields start at the sizes passed in, and a 1 in either size changes the title to
		 * "Vector Size".
		 */
		public mtableDLG(StyleSheetMod styleMod, int iRows, int iCols)
	    {
	    	super(styleMod._coreWnd, "Matrix Size", true);
			_iRows = iRows;
			_iCols = iCols;
			if (_iRows == 1 || _iCols == 1) setTitle("Vector Size");
	        
	      	layoutComps();
	  
	    } // end of mtableDLG constructor...

	    /**
	     * The field texts are set first, so a field left out of the layout still holds its size,
	     * such as "1", and still parses on OK.
	     */
	    public void layoutComps()
	    {
		
			_jtfRows.setText(""+_iRows);
			_jtfCols.setText(""+_iCols);
			
	        JButton okBtn = new JButton("Ok"),
	      			cancelBtn = new JButton("Cancel");
			okBtn.setActionCommand("OK");
			okBtn.addActionListener(this);
			cancelBtn.setActionCommand("CANCEL");
			cancelBtn.addActionListener(this);

			JLabel lblRows;
			// A column count of 1 labels the rows field "Length :"; likewise a row count of 1
			// labels the columns field "Length :".
			if (_iCols == 1)
				lblRows = new JLabel("Length :");
			else
				lblRows = new JLabel("# Rows :");
			lblRows.setHorizontalAlignment(SwingConstants.RIGHT);
			Dimension dimRows = lblRows.getPreferredSize();

			JLabel lblCols;
			if (_iRows == 1)
				lblCols = new JLabel("Length :");
			else
				lblCols = new JLabel("# Columns :");
			lblCols.setHorizontalAlignment(SwingConstants.RIGHT);
			Dimension dimCols = lblCols.getPreferredSize();
			
			// Both labels are widened to the larger preferred width so that the two fields line
			// up.
			if (dimRows.width > dimCols.width)
			{
				dimCols.width = dimRows.width;
			}
			else
			{
				dimRows.width = dimCols.width;
			}
			
			lblRows.setPreferredSize(new Dimension(dimRows));
			lblRows.setMinimumSize(new Dimension(dimRows));

			lblCols.setPreferredSize(new Dimension(dimCols));
			lblCols.setMinimumSize(new Dimension(dimCols));
			
			JPanel panel1 = new JPanel(new FlowLayout(FlowLayout.CENTER));
			panel1.add(lblRows);
			panel1.add(_jtfRows);

			JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.CENTER));
			panel2.add(lblCols);
			panel2.add(_jtfCols);
			
			Box box = Box.createVerticalBox();
			box.add(Box.createVerticalGlue());
			// Only a size above 1 gets its field; for example, 10 by 1 shows just the rows field,
			// labelled "Length :".
			if (_iRows > 1)
			{
				box.add(Box.createVerticalStrut(5));
				box.add(panel1);
			}
			if (_iCols > 1)
			{
				box.add(Box.createVerticalStrut(5));
				box.add(panel2);
			}
			box.add(Box.createVerticalStrut(5));
			box.add(Box.createVerticalGlue());

	      	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
	     	buttonPanel.add( okBtn );
	     	buttonPanel.add( cancelBtn );

	      	JPanel ctrlPanel = new JPanel(new BorderLayout());
			ctrlPanel.setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));

			ctrlPanel.add(box);

	      	ctrlPanel.add(buttonPanel, BorderLayout.SOUTH);
	      	setContentPane(ctrlPanel);

	      	pack();
	    } // end of layoutComps method...

	    public void actionPerformed(ActionEvent e)
	    {
	      	// On OK, rows are checked and then columns; each must parse and be at least 1. A
	      	// failure shows a message and returns with the dialog still open. Any other command
	      	// disposes with _bOK false.
	      	String strCmd = e.getActionCommand();

	      	if (strCmd.equals("OK"))
			{
		        try
				{ 
					_iRows = Integer.parseInt(_jtfRows.getText());
				} 
				catch (NumberFormatException nfe)
				{
					CoreOptionPane.showMessage(this,
				  								"Invalid Value",
				    							"The value in the Rows field is not a number.",
				    							1);
					return;
				}
				if (_iRows <= 0)
				{
					CoreOptionPane.showMessage(this,
												"Invalid Value",
												"The # of Rows must be 1 or more.",
												1);
					return;
				}
		        try
				{ 
					_iCols = Integer.parseInt(_jtfCols.getText());
				} 
				catch (NumberFormatException nfe)
				{
					CoreOptionPane.showMessage(this,
				  								"Invalid Value",
				    							"The value in the Columns field is not a number.",
				    							1);
					return;
				}
				if (_iCols <= 0)
				{
					CoreOptionPane.showMessage(this,
												"Invalid Value",
												"The # of Columsn must be 1 or more.",
												1);
					return;
				}

				// Set only after both values pass, so the caller's _iRows and _iCols are valid
				// whenever _bOK is true.
				_bOK = true;
			} // end check for Pressing the Ok button...
	      	dispose();
		} // end of actionPerformed for mtableDLG inner class...

		public JTextField _jtfRows = new JTextField(5);
		public JTextField _jtfCols = new JTextField(5);
		/**
		 * These defaults of 10 are overwritten by the constructor's arguments.
		 */
		public int _iRows = 10; 
		public int _iCols = 10;
		public boolean _bOK = false;
	} // end of mtableDLG inner class...
	
} // End of TextPanel Class Definition
