/*
 * Builds a Swing style-sheet panel that shows and edits the box attributes of the selected map
 * entities: fill and shadow color, border shape and round-rect arc, maximum width, and background
 * image with its draw mode and layout. It also aligns and stretches groups of selected entities.
 * setAttributes pushes values into the controls and stores each one as a "style" client property.
 * commitStyleChange reads those stored values back, compares them with the control's new state and
 * writes only the changed attributes through StyleSheetMod.setSelectedEntitiesAttribute, then
 * calls setAttributes again to refresh the display. The two methods hop threads in opposite
 * directions: setAttributes reruns itself on the event dispatch thread, and commitStyleChange
 * moves off it onto a daemon thread. Align and stretch actions compute new positions and post a
 * CMapModifyVectorOfEntitiesLocationEvt, and the stretch state is cleared when another module
 * changes the map.
 */
package nlk.styleSheets;

import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import nlk.base.DrawingContext;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtPoint;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.PositionalEntity;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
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
 * <code>BoxPanel</code>: style sheet panel for the box attributes of the
 * selected entities (colors, shape, background image, width, alignment, stretch).
 */
public class BoxPanel extends StylePanel implements ActionListener {
	
	/**
	 * <code>BoxPanel</code> constructor. 
	 */
	public BoxPanel(StyleSheetMod styleMod) {
		super(styleMod);

        // Any exception while building the controls is only printed, so a failure part way leaves
        // every later control field null, and layoutPanel still runs afterwards on whatever was
        // built.
        try {
	    // The localized icons entry is used as a plain prefix: every image name below is appended
	    // directly to it, so it has to carry its own trailing separator.
	    String iconFolder = _i18n.getString("icons");
            ImageIcon icon = null;
            
	    // background color
	    _backColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, iconFolder+"fillColor.gif"));
            fixUpButton(_backColorBtn, _i18n.getString("ObjectColorTip"));


	    // shadowColor
	    _shadowColorBtn = new ColorPickerButton(ImageLoader.getImageAsImageIcon(this, iconFolder+"shadowColor.gif"));
            fixUpButton(_shadowColorBtn, _i18n.getString("ObjectShadowColorTip"));

	    // shape button			
	   IconButtonInfo[] shapeIconsInfo = new IconButtonInfo[ 3/*shapes*/ ];
	    // The array starts as nulls, so each IconButtonInfo slot is allocated here before its icon
	    // and value are set.
	    for(int i=0; i<shapeIconsInfo.length; i++)
		shapeIconsInfo[i] = new IconButtonInfo();

	    shapeIconsInfo[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"square.gif");
	    shapeIconsInfo[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"roundRect.gif");
	    shapeIconsInfo[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"circle.gif");

	    // The entry values are the CMapComponent shape constants; setAttributes and
	    // commitStyleChange compare the chosen value with SHAPE_ROUND_RECTANGLE to decide whether
	    // the arc field is usable.
	    shapeIconsInfo[0].value = new Integer(CMapComponent.SHAPE_RECTANGLE);	//rectangle
	    shapeIconsInfo[1].value = new Integer(CMapComponent.SHAPE_ROUND_RECTANGLE);	//roundrect
	    shapeIconsInfo[2].value = new Integer(CMapComponent.SHAPE_ELLIPSE);	//ellipse
	    
            icon = ImageLoader.getImageAsImageIcon(this, iconFolder+"borderShape.gif");
            // The picker is created with selection -1 and the generic border-shape icon;
            // setAttributes later selects the shape reported for the current selection.
            _shapeBtn = new IconPickerButton(shapeIconsInfo,
                                                          -1 /*selected*/,
                                                          icon);
            fixUpButton(_shapeBtn, _i18n.getString("ObjectShapeTip"));



	   //background images			
		_addImg = ImageLoader.getImageAsImageIcon(this, iconFolder+"addImg.gif");
		_removeImg =  ImageLoader.getImageAsImageIcon(this, iconFolder+"removeImg.gif");
	   _backImageBtn = new JButton(_addImg);
		fixUpButton(_backImageBtn, _i18n.getString("SetBackground"));

		//draw modes
		IconButtonInfo[] drawModeIconsInfo = new IconButtonInfo[ 4/*modes*/ ];
	    for(int i=0; i<drawModeIconsInfo.length; i++)
		    drawModeIconsInfo[i] = new IconButtonInfo();

	    drawModeIconsInfo[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"originalImgFont.gif");
	    drawModeIconsInfo[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"tileImgFont.gif");
	    drawModeIconsInfo[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"cropFitText.gif");
	    drawModeIconsInfo[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"scaleFitConcept.gif");
	    

	    // These numbers are what commitStyleChange writes to background.bitmap.draw_mode. 5 is
	    // also the default it writes for a newly chosen image, and 1, which is not offered here,
	    // is the value written when an image is removed.
	    drawModeIconsInfo[0].value = new Integer(5);	//original
	    drawModeIconsInfo[1].value = new Integer(2);	//tile
	    drawModeIconsInfo[2].value = new Integer(4);	//cut
	    drawModeIconsInfo[3].value = new Integer(3);	//fit

            drawModeIconsInfo[0].toolTip = _i18n.getString("fullImageTip");
            drawModeIconsInfo[1].toolTip = _i18n.getString("tileImageTip");
            drawModeIconsInfo[2].toolTip = _i18n.getString("cropImageIip");
            drawModeIconsInfo[3].toolTip = _i18n.getString("scaleImageTip");

	    // The picker first shows the icon of entry 0, which matches the initial selected value 5
	    // passed below.
	    icon = drawModeIconsInfo[0].buttonIcon;

            _imageModePickerBtn = new IconPickerButton(drawModeIconsInfo,
                                                          /*selected*/ 5,
                                                          icon);
            fixUpButton(_imageModePickerBtn, /*tooltip*/null);


		//draw layout
		IconButtonInfo[] drawLayoutIconsInfo = new IconButtonInfo[ 5/*modes*/ ];
	    for(int i=0; i<drawLayoutIconsInfo.length; i++)
		    drawLayoutIconsInfo[i] = new IconButtonInfo();

	    drawLayoutIconsInfo[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"layoutCenter.gif");
	    drawLayoutIconsInfo[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"layoutTop.gif");
	    drawLayoutIconsInfo[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"layoutBottom.gif");
	    drawLayoutIconsInfo[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"layoutLeft.gif");
	    drawLayoutIconsInfo[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"layoutRight.gif");
	    
	    // These numbers are written unchanged to background.bitmap.layout when the user picks a
	    // layout.
	    drawLayoutIconsInfo[0].value = new Integer(1);	//center/middle
	    drawLayoutIconsInfo[1].value = new Integer(4);	//top aligned
	    drawLayoutIconsInfo[2].value = new Integer(5);	//bottom aligned
	    drawLayoutIconsInfo[3].value = new Integer(2);	//left aligned
	    drawLayoutIconsInfo[4].value = new Integer(3);	//right aligned	

            drawLayoutIconsInfo[0].toolTip = _i18n.getString("layoutImageBehindTextTip");
            drawLayoutIconsInfo[1].toolTip = _i18n.getString("layoutImageAboveTextTip");
            drawLayoutIconsInfo[2].toolTip = _i18n.getString("layoutImageBelowTextTip");
            drawLayoutIconsInfo[3].toolTip = _i18n.getString("layoutImageLeftOfTextTip");
            drawLayoutIconsInfo[4].toolTip = _i18n.getString("layoutImageRightOfTextTip");

	    // The picker first shows entry 0's icon, consistent with the initial selected value 1
	    // below.
	    icon = drawLayoutIconsInfo[0].buttonIcon;

            _imageLayoutBtn = new IconPickerButton(drawLayoutIconsInfo,
                                                          /*selected*/  1,
                                                          icon);
            fixUpButton(_imageLayoutBtn, /*tooltip*/null);

	   //Alignment
	   //   - Mode
	   //
	    IconButtonInfo[] alignIconsInfo = new IconButtonInfo[ 6/*alignment kinds*/ ];
	    for(int i=0; i<alignIconsInfo.length; i++)
		alignIconsInfo[i] = new IconButtonInfo();


	    alignIconsInfo[0].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignLeft.gif");
	    alignIconsInfo[1].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignCenter.gif");
	    alignIconsInfo[2].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignRight.gif");
	    alignIconsInfo[3].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignTop.gif");
	    alignIconsInfo[4].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignMiddle.gif");
	    alignIconsInfo[5].buttonIcon = ImageLoader.getImageAsImageIcon(this, iconFolder+"AlignBottom.gif");

	    // These values reach CMapComponent.alignEntities unchanged as alignMode when alignNodes
	    // runs.
	    alignIconsInfo[0].value = new Integer(0 /*left*/);
	    alignIconsInfo[1].value = new Integer(1 /*center*/);
	    alignIconsInfo[2].value = new Integer(2 /*right*/);
	    alignIconsInfo[3].value = new Integer(3 /*top*/);
	    alignIconsInfo[4].value = new Integer(4 /*middle*/);
	    alignIconsInfo[5].value = new Integer(5 /*bottom*/);

	    alignIconsInfo[0].text = _i18n.getString("Align_Left_text");
	    alignIconsInfo[1].text = _i18n.getString("Align_Center_text");
	    alignIconsInfo[2].text = _i18n.getString("Align_Right_text");
	    alignIconsInfo[3].text = _i18n.getString("Align_Top_text");
	    alignIconsInfo[4].text = _i18n.getString("Align_Middle_text");
	    alignIconsInfo[5].text = _i18n.getString("Align_Bottom_text");
		
		alignIconsInfo[5].toolTip = "Align the bottoms of the selected Nodes";

	    // The align picker starts with no selection (-1); setAttributes also clears its selection
	    // on every refresh.
	    icon = ImageLoader.getImageAsImageIcon(this, iconFolder+"Align.gif");
            _alignModeBtn = new IconPickerButton(alignIconsInfo,
                                                          -1 /*selected*/,
                                                          icon);
            fixUpButton(_alignModeBtn, _i18n.getString("ObjectAlignTip"));


	    //...Spacing organization
	    _spaceEvenlyRBtn = new JCheckBox(_i18n.getString("alignSpaceEvenly"));
	    // Keeps the chain space evenly, then fixed gap, then gap field: the fixed-gap box is
	    // usable only while space evenly is checked, and the gap field only while both are
	    // checked.
	    _spaceEvenlyRBtn.addActionListener(new ActionListener() {
	    	    public void actionPerformed(ActionEvent e) {
			    // set gap-related check boxes, etc,  properly
			    if (_spaceEvenlyRBtn.isSelected())
			    {
				_fixedGapRBtn.setEnabled( true);

				if (_fixedGapRBtn.isSelected() && _fixedGapRBtn.isEnabled())
				    _gapTxt.setEnabled(true);
				else
				    _gapTxt.setEnabled(false);
			    }
			    else
			    {
				_fixedGapRBtn.setEnabled( false);
				_gapTxt.setEnabled(false);
			    }
	    	    }
	        });


	    _fixedGapRBtn = new JCheckBox(_i18n.getString("alignFixedGap"));
	    // Fixed gap only toggles the gap field; it can be clicked only while the space-evenly
	    // listener has enabled it.
	    _fixedGapRBtn.addActionListener(new ActionListener() {
	    	    public void actionPerformed(ActionEvent e) {
			    _fixedGapRBtn.setEnabled(true);

			    if (_fixedGapRBtn.isSelected() )
				_gapTxt.setEnabled(true);
			    else
				_gapTxt.setEnabled(false);
	    	    }
	        });


	    // 22 is both the initial gap text and the value alignNodes falls back to when the text
	    // does not parse as an integer.
	    _gapTxt = new JTextField("22");
	    _gapTxt.setHorizontalAlignment(SwingConstants.RIGHT);

	    // Both start disabled because space evenly starts unchecked, matching the chain kept by
	    // the listeners above.
	    _fixedGapRBtn.setEnabled(false);
	    _gapTxt.setEnabled( false );



	    // Stretch/shrink buttons
		//

		// reduce
		icon = ImageLoader.getImageAsImageIcon(this, iconFolder+"reduceStrech.gif");
		_lessStretchBtn = new JButton(icon);
		fixUpButton(_lessStretchBtn, _i18n.getString("ObjectShrinkTip"));

			// The panel itself listens to the slider; actionPerformed turns its events into
			// stretchSelectedNodes calls.
			_stretchSlider = new StretchSlider();
			_stretchSlider.addActionListener( this );

                        _stretchSlider.setToolTipText(/*tooltip*/_i18n.getString("ObjectStretchSliderTip"));


		// Increase
		icon = ImageLoader.getImageAsImageIcon(this, iconFolder+"expandStrech.gif");
		_moreStretchBtn = new JButton(icon);
		fixUpButton(_moreStretchBtn, _i18n.getString("ObjectStretchTip"));

		//directions used
		_horizontalStretchBtn = new JCheckBox( _i18n.getString("stretchHorz"), true/*init*/);
		_horizontalStretchBtn.setToolTipText(/*tooltip*/_i18n.getString("ObjectStretchHorzTip"));

		_verticalStretchBtn = new JCheckBox( _i18n.getString("stretchVert"), true/*init*/);
		_verticalStretchBtn.setToolTipText(/*tooltip*/_i18n.getString("ObjectStretchVertTip"));


        } catch (Exception eli) {
           eli.printStackTrace();
        }

	// layout panel
	layoutPanel();

	// register events that this Component cares about receiving
	styleMod._core.registerForModuleEvt(styleMod, new CMapChangedEvt(), this, "handleCMapChanged", 5);

    }

    /**
     * Arranges the controls in two columns side by side. Each column is a GroupLayout that stacks
     * three titled groups vertically, with their widths linked so the group borders line up.
     */
    public void layoutPanel()
    {
	JPanel pnl_c_top = new JPanel();
	pnl_c_top.setOpaque( false );

	JPanel  pnl_c_bottom = new JPanel();
	pnl_c_bottom.setOpaque( false );

        // The Box is horizontal, so despite their names pnl_c_top and pnl_c_bottom sit side by
        // side as the left and right columns.
        Box box = Box.createHorizontalBox();
	box.add( pnl_c_top);
	box.add( pnl_c_bottom);

        setLayout(new BorderLayout());
        add(box, BorderLayout.CENTER);

	// FIRST COLUMN: color, shadow, shape
	Box hbox1 = Box.createHorizontalBox();
	Box hbox2 = Box.createHorizontalBox();
	JPanel  pnl_group2_1 = new JPanel();
	pnl_group2_1.setOpaque( false );

	// GroupLayout adds components that appear in its groups to the host container itself, so
	// hbox1, hbox2 and pnl_group2_1 need no explicit add call.
	GroupLayout layout2 = new GroupLayout(pnl_c_top);
        pnl_c_top.setLayout(layout2);

        layout2.setHorizontalGroup(
            layout2.createParallelGroup(GroupLayout.Alignment.LEADING, true)
                          .addComponent(hbox1)
                          .addComponent(hbox2)
                          .addComponent(pnl_group2_1));

        layout2.setVerticalGroup(
            layout2.createSequentialGroup()
                          .addComponent(hbox1)
                          .addComponent(hbox2)
                          .addComponent(pnl_group2_1));
 
    	// Linking the horizontal size gives all three groups the width of the widest one.
    	layout2.linkSize(SwingConstants.HORIZONTAL, new Component[]{hbox1, hbox2, pnl_group2_1});


	// SECOND COLUMN: background image and width, align, stretch
	Box hbox2b = Box.createHorizontalBox();
	Box hbox3 = Box.createHorizontalBox();
	JPanel  pnl_group2_b = new JPanel();
	pnl_group2_b.setOpaque( false );
	Box pnl_s_container2 = Box.createHorizontalBox();
	Box pnl_s_container6 = Box.createHorizontalBox();

	GroupLayout layout3 = new GroupLayout(pnl_c_bottom);
        pnl_c_bottom.setLayout(layout3);

        layout3.setHorizontalGroup(
            layout3.createParallelGroup(GroupLayout.Alignment.LEADING, true)
                          .addComponent(pnl_group2_b)
                          .addComponent(pnl_s_container2)
                          .addComponent(pnl_s_container6));

        layout3.setVerticalGroup(
            layout3.createSequentialGroup()
                          .addComponent(pnl_group2_b)
                          .addComponent(pnl_s_container2)
                          .addComponent(pnl_s_container6));
 
    	layout3.linkSize(SwingConstants.HORIZONTAL, new Component[]{pnl_group2_b, pnl_s_container2, pnl_s_container6});


	hbox1.setBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("colorLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));

	hbox1.add( createExpandingVerticalSpace() );
	hbox1.add( _backColorBtn);
	hbox1.add( createExpandingVerticalSpace() );

	hbox2.setBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("shadowLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));
	hbox2.add( createExpandingVerticalSpace() );
	hbox2.add( _shadowColorBtn );
	hbox2.add( createExpandingVerticalSpace() );



	pnl_group2_1.setBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("shapeLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));

	// The arc field is registered with the inherited _actionListener; commitStyleChange has a
	// branch keyed on this field as its source.
	_rrarcFld = new JTextField("", 3);

	_rrarcFld.setFont( _dlgFont );
	_rrarcFld.setHorizontalAlignment(SwingConstants.RIGHT);
	_rrarcFld.addActionListener(_actionListener);

	// Only the maximum size is fixed, at 200 by 20, so the field may stay narrower but never grows
	// taller than 20 inside its group.
	Dimension preferredSize =  new Dimension( _rrarcFld.getPreferredSize() );
	preferredSize.width = 200;
	preferredSize.height = 20;
	_rrarcFld.setMaximumSize(  preferredSize);

	// The label text is trimmed, so surrounding spaces in the resource string do not widen the
	// linked group.
	String roundRectKey = _i18n.getString("roundRectArc").trim();
	JLabel roundRectLbl = new JLabel(roundRectKey);
	roundRectLbl.setFont( _dlgFont );
	roundRectLbl.setHorizontalAlignment(SwingConstants.CENTER);

	GroupLayout layout = new GroupLayout(pnl_group2_1);
        pnl_group2_1.setLayout(layout);

        // The parallel group is created non-resizable, and linkSize then gives the shape button,
        // label and arc field one common width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING, /*resize*/false)
                          .addComponent(_shapeBtn)
                          .addComponent(roundRectLbl)
                          .addComponent(_rrarcFld));

        layout.setVerticalGroup(
            layout.createSequentialGroup()
                          .addComponent(_shapeBtn)
                          .addComponent(roundRectLbl)
                          .addComponent(_rrarcFld) );
 
    	layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{_shapeBtn, roundRectLbl, 
                  _rrarcFld});
	
	// Max width of Concept
	_maxWidthFld = new JTextField("", 3);
	_maxWidthFld.setFont( _dlgFont );

	preferredSize =  new Dimension( _maxWidthFld.getPreferredSize() );
	_maxWidthFld.setMaximumSize(  new Dimension(preferredSize));


	_maxWidthFld.setHorizontalAlignment(SwingConstants.RIGHT);
	_maxWidthFld.addActionListener(_actionListener);

	hbox2b.setBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("nodeWidth"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));
	hbox2b.add( createExpandingVerticalSpace() );
	hbox2b.add( _maxWidthFld );
	hbox2b.add( createExpandingVerticalSpace() );


	// Background images
	hbox3.setBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("backgroundImageLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));

	hbox3.add( _backImageBtn );		
	hbox3.add( _imageModePickerBtn );
	hbox3.add( _imageLayoutBtn );		
	hbox3.add( createExpandingHorizontalSpace() );


	// This group places the background-image row and the width box side by side, and the vertical
	// link gives both the same height.
	layout = new GroupLayout(pnl_group2_b);
        pnl_group2_b.setLayout(layout);

        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                          .addComponent(hbox3)
                          .addComponent(hbox2b) );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING, /*resize*/false)
                          .addComponent(hbox3)
                          .addComponent(hbox2b) );
 
    	layout.linkSize(SwingConstants.VERTICAL, new Component[]{hbox3, hbox2b});



	// align
	Box pnl_s_container2_hbox1 = Box.createHorizontalBox();
	Box pnl_s_container2_hbox2 = Box.createHorizontalBox();

	// The compound border adds one pixel of empty padding below the titled border of the align
	// group.
	pnl_s_container2.setBorder( BorderFactory.createCompoundBorder(new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("alignLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont),
						 BorderFactory.createEmptyBorder(0,0,1,0) /*padding*/) );
	_spaceEvenlyRBtn.setBorder( null );
	_spaceEvenlyRBtn.setFont( _dlgFont );
	_spaceEvenlyRBtn.setOpaque( false );

	_fixedGapRBtn.setBorder( null );
	_fixedGapRBtn.setFont( _dlgFont );
	_fixedGapRBtn.setOpaque( false );

	_gapTxt.setFont( _dlgFont );
	// Minimum, preferred and maximum sizes are all set to 36 by 20, so no layout can resize the
	// gap field.
	Dimension size = new Dimension( 36/*width*/, 20/*height*/ );
	_gapTxt.setMinimumSize( size);
	_gapTxt.setPreferredSize( new Dimension( size) );
	_gapTxt.setMaximumSize( new Dimension(size) );


	pnl_s_container2.add( createExpandingVerticalSpace() );
	pnl_s_container2.add( _alignModeBtn );
	pnl_s_container2.add( createStaticHorizontalSpace( 2) );

	// The vertical box stacks the space-evenly row above the fixed-gap row, to the right of the
	// align picker.
	Box vbox = Box.createVerticalBox();
	vbox.setBackground( Color.red);

	vbox.add( pnl_s_container2_hbox1 );
	vbox.add( pnl_s_container2_hbox2 );
	pnl_s_container2.add( vbox );


	pnl_s_container2_hbox1.add( _spaceEvenlyRBtn );
	pnl_s_container2_hbox1.add( createExpandingHorizontalSpace() );

	pnl_s_container2_hbox2.add( _fixedGapRBtn);
	pnl_s_container2_hbox2.add( Box.createHorizontalStrut(4) );
	pnl_s_container2_hbox2.add( _gapTxt );
	pnl_s_container2_hbox2.add( createExpandingHorizontalSpace() );



	// stretch
	pnl_s_container6.setBorder( new MyAATitledBorder(new EtchedBorder(),
						 _i18n.getString("stretchLabel"), TitledBorder.LEFT,
						 TitledBorder.TOP,
						 _dlgFont));

	_horizontalStretchBtn.setFont( _dlgFont );
	_horizontalStretchBtn.setBorder( new EmptyBorder(1, 1, 1, 1) );
	_horizontalStretchBtn.setOpaque( false );
	_verticalStretchBtn.setFont( _dlgFont );
	_verticalStretchBtn.setBorder( new EmptyBorder(1, 1, 1, 1) );
	_verticalStretchBtn.setOpaque( false );

	size = new Dimension( 50, 18 );	

	Box pnl_s_container4 = Box.createVerticalBox();

	// The stretch row runs shrink button, slider, grow button, then the two direction boxes
	// stacked vertically.
	pnl_s_container6.add( createExpandingVerticalSpace() );
	pnl_s_container6.add( _lessStretchBtn);
	pnl_s_container6.add( _stretchSlider );
	pnl_s_container6.add( _moreStretchBtn );		

	pnl_s_container4.add( _horizontalStretchBtn );		
	pnl_s_container4.add( _verticalStretchBtn );

	pnl_s_container6.add( pnl_s_container4 );
	pnl_s_container6.add( createExpandingHorizontalSpace() );

	}

	/**
	 * Carries one full set of attribute values to the event dispatch thread: the constructor
	 * stores them and queues the object with invokeLater, and run replays setAttributes there.
	 * Creating the object is the whole call.
	 */
	public class setAttributesOnSwingThread implements Runnable {

		// temps
		protected ExtColor backColor;
		protected Icon backImg;
		protected Integer backImgDM; //draw mode
		protected Integer backImgTA; //text alignment
		protected ExtColor shadowColor;
		protected Integer shape;
		protected Float width;
		protected Float rrarc;

		public setAttributesOnSwingThread(ExtColor bC, Icon bI, Integer bIDM, Integer bITA, 
							ExtColor sC, Integer s, Float w, Float ra) {
			backColor = bC; backImg = bI; backImgDM = bIDM; backImgTA = bITA;
			shadowColor = sC; shape = s; width = w; rrarc = ra;

			// Queued only after every field is assigned, so run never sees a partly filled object.
			SwingUtilities.invokeLater( this );
		}
		public void run() {
			setAttributes(backColor, backImg, backImgDM, backImgTA, 
							shadowColor, shape, width, rrarc);
		}
	}

    /**
     * Updates the Attribute pane to show the values of the specified
     * attributes. A null value de-selects the corresponding attribute.
     */
    public void setAttributes(ExtColor backColor, Icon backImg, Integer /*draw*/backImgDM, 
                       Integer /*textAlignment*/backImgTA ,ExtColor shadowColor, 
                       Integer shape, Float width, Float rrarc) 
    {
	// Off the event dispatch thread the call is deferred and returns at once, so the controls
	// change later, not before the caller continues.
	if (! SwingUtilities.isEventDispatchThread() )
	{	new setAttributesOnSwingThread(backColor, backImg, backImgDM, backImgTA, 
							shadowColor, shape, width, rrarc );
		return;
	}


        // Save these settings so the correct style attributes are referenced
        // when a change is made.
        _backColorBtn.putClientProperty("style", backColor);

	// A null color is shown as the panel background, but the stored style stays null, so
	// commitStyleChange's equality check cannot match and any picked color is written.
	if (null == backColor) _backColorBtn.setColor( new ExtColor(getBackground()) );
    	else		_backColorBtn.setColor( backColor );

        _shadowColorBtn.putClientProperty("style", shadowColor);
	_shadowColorBtn.setEnabled( true );
	if (null == shadowColor) _shadowColorBtn.setColor( new ExtColor(getBackground()) );
    	else		_shadowColorBtn.setColor( shadowColor );

        // A null shape leaves the picker with no selection.
        _shapeBtn.putClientProperty("style", shape);
        _shapeBtn.setSelectedValue(shape);

        _maxWidthFld.putClientProperty("style", width);
	// Null and -1, the full-width value that commitStyleChange accepts, both show as empty text;
	// otherwise the fraction is dropped, so a width of 150.0 shows as 150.
	if ((null == width) || (width.intValue()==-1)) 
		_maxWidthFld.setText( "" );
	else  _maxWidthFld.setText( width.intValue()+"" );


        _rrarcFld.putClientProperty("style", rrarc);

	// Unlike the width, the arc is shown in Float's own format, so 8 appears as 8.0.
	if (null == rrarc)	_rrarcFld.setText( "" );
	else	_rrarcFld.setText( rrarc + "" );

	// The arc field is enabled and editable only for the round-rectangle shape; a null shape also
	// disables it.
	boolean roundRectShape = (shape != null) && (shape.intValue() == CMapComponent.SHAPE_ROUND_RECTANGLE);

	_rrarcFld.setEnabled(roundRectShape);
	_rrarcFld.setEditable(roundRectShape);


	//Background Image
	 _backImageBtn.putClientProperty("style", backImg);
	 _backImageBtn.putClientProperty("styleDM", backImgDM);
	 _backImageBtn.putClientProperty("styleTA", backImgTA);


	// Background images apply only to nodes: the button is enabled when at least one selected
	// entity is a GraphicalNode, and the scan stops at the first one found.
	boolean hasSelectedGraphNodes = false;

		// With no current map the scan is skipped and the image button stays disabled.
		if (_styleMod._currentCMap != null)
		{		
			Enumeration sEntities = _styleMod._currentCMap.getSelectedGraphicalEntitys();

			while (!hasSelectedGraphNodes && sEntities.hasMoreElements() )
				if (sEntities.nextElement() instanceof GraphicalNode )
					hasSelectedGraphNodes = true;				

		}

		_backImageBtn.setEnabled(hasSelectedGraphNodes);

		// An image counts as present only when backImg is non-null and the draw mode is not 1, the
		// value written on removal; an image reported with mode 1 still shows the add icon and
		// disables both pickers.
		if (hasSelectedGraphNodes && (null != backImg ) && ((null == backImgDM) || (backImgDM.intValue() != 1 )))
		{		_backImageBtn.setIcon( _removeImg);	//set it to remove (and mode picker)	
				_backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));

				_imageModePickerBtn.setEnabled(true);
				_imageModePickerBtn.setSelectedValue(backImgDM);

				_imageLayoutBtn.setEnabled(true);
				_imageLayoutBtn.setSelectedValue(backImgTA);
			}
		else
		{		_backImageBtn.setIcon( _addImg);	//set it to add
				_backImageBtn.setToolTipText(_i18n.getString("SetBackground"));

				_imageModePickerBtn.setEnabled(false);
				_imageLayoutBtn.setEnabled(false);

		}

	//Alignment
    	_alignModeBtn.setSelectedValue( null );


	//Selected positional entities
	Enumeration sConcepts = _styleMod.getCurrentCMapComponent().getSelectedGraphicalEntitys();

	// count Concepts
	int count = 0;

	// Counting stops at 2 because only whether there are at least two positional entities matters;
	// with five selected nodes the loop ends after the second.
	while ((count < 2) && sConcepts.hasMoreElements())
	{
		Object ent = sConcepts.nextElement();

		if (ent instanceof PositionalEntity)
			count++;

	}
	

	if (count < 2 ) // only allow 2 or more concepts to be aligned
	{
    		_alignModeBtn.setEnabled( false );

		_spaceEvenlyRBtn.setEnabled( false );

		// stretch/shrink
		_lessStretchBtn.setEnabled(false);
		_stretchSlider.setEnabled(false);
		_moreStretchBtn.setEnabled(false);
		_horizontalStretchBtn.setEnabled( false );
		_verticalStretchBtn.setEnabled( false );
	}
	else
	{
    		_alignModeBtn.setEnabled( true );

		_spaceEvenlyRBtn.setEnabled( true );

		// stretch/shrink
		_lessStretchBtn.setEnabled(true);
		_stretchSlider.setEnabled(true);
		_moreStretchBtn.setEnabled(true);
		_horizontalStretchBtn.setEnabled( true );
		_verticalStretchBtn.setEnabled( true );
	}


	// set gap-related check boxes, etc,  properly
	if (_spaceEvenlyRBtn.isEnabled() && _spaceEvenlyRBtn.isSelected() )
	{
		// The same chain rule as the space-evenly listener is applied here, because calling
		// setEnabled changes no selection and fires no action event.
		_fixedGapRBtn.setEnabled( true );

		if (_fixedGapRBtn.isSelected() && _fixedGapRBtn.isEnabled() )
			_gapTxt.setEnabled(true);
		else
			_gapTxt.setEnabled(false);
	}
	else
	{
		_fixedGapRBtn.setEnabled( false );
		_gapTxt.setEnabled(false);
	}



    }


    /**
     * Commit any user changes back to StyleSheetMod.
     */


	public class commitStyleChangeOnNonSwingThread implements Runnable 
	{

		/**
		 * obj is the control whose change is committed, and itemChangeKind is later compared with
		 * SELECT by the picker branches.
		 */
		protected Object obj;
		protected int itemChangeKind;

		/**
		 * The constructor starts a daemon thread that runs commitStyleChange; because it is a
		 * daemon, a commit still in progress does not keep the JVM alive at exit.
		 */
		public commitStyleChangeOnNonSwingThread(Object obj, int itemChangeKind) 
		{
			this.obj = obj;
			this.itemChangeKind = itemChangeKind;

            Thread thread = new Thread(this, "BoxPanel-CommitStyle");
            thread.setDaemon(true);
            thread.start();
		}
		public void run() {
			commitStyleChange(obj, itemChangeKind);
		}
	}

    /**
     * Each branch is chosen by the identity of the source control. It returns early when nothing
     * changed, otherwise sets attName and attValue for the shared write at the end, and some
     * branches also write extra attributes themselves.
     */
    public void commitStyleChange(Object obj, int itemChangeKind)
    {
        // While the panel is disabled every commit is dropped.
        if (! isEnabled()) return;

	// On the event dispatch thread the work moves to a new daemon thread, so the attribute writes,
	// the dialogs and the place-info request below, which waits with no timeout, run off the UI
	// thread; that thread re-enters here and passes this check.
	if (SwingUtilities.isEventDispatchThread())	//meaning we are executing on SwingThread
	{	new commitStyleChangeOnNonSwingThread(obj, itemChangeKind);
		return;
	}	
        //
        ExtColor  backColor = (ExtColor)_backColorBtn.getClientProperty("style");

	Icon backImg		= (Icon) _backImageBtn.getClientProperty("style");
	Integer backImgDM 	= (Integer)_backImageBtn.getClientProperty("styleDM");//draw mode
	Integer backImgTA 	= (Integer)_backImageBtn.getClientProperty("styleTA"); // text layout

	ExtColor  shadowColor = (ExtColor)_shadowColorBtn.getClientProperty("style");

	Integer shape = (Integer)_shapeBtn.getClientProperty("style");

	Float width = (Float)_maxWidthFld.getClientProperty("style");
	Float rrarc = (Float)_rrarcFld.getClientProperty("style");

        Float newWidth = null;

	String attName = null;
	Object attValue = null;

	// The same freshly created ObjectId is passed as the cmap id to every
	// setSelectedEntitiesAttribute call in this method.
	ObjectId cmapId = new ObjectId();

	if (obj == _backColorBtn)
	{
		// A change is skipped only when the old and new colors are both non-null and equal; a null
		// on either side always leads to a write.
		if ((null != backColor) &&
		    (null != _backColorBtn._currentColor) &&
            	    (_backColorBtn._currentColor.equals(backColor)))
        	{       return;
        	}

        	// The local backColor is updated as well, so the closing setAttributes call shows the
        	// new color.
        	attName = "background.color";
        	attValue = backColor = _backColorBtn._currentColor;


	}
	else
	if (obj == _shadowColorBtn)
	{

		//if we have a color equal to the old one do nothing
		if ((null != shadowColor) &&
		    (null != _shadowColorBtn._currentColor) &&
		    (_shadowColorBtn._currentColor.equals(shadowColor)))
		{	
			System.out.println("No Change in shadow Color!");
			return;
		}


		// The shadow color is written right away, and then border.has.shadow goes through the
		// shared write: it is true only for a non-null, non-transparent color, so a transparent
		// pick turns the shadow off while the color is kept.
		String attName1 = "border.shadow.color";
		ExtColor attValue1 = shadowColor = _shadowColorBtn._currentColor;

		_styleMod.setSelectedEntitiesAttribute(attName1, attValue1, cmapId/*cmapId*/ );

		System.out.println("Shadow Color is "+ ( shadowColor == null ? "null" : shadowColor.toString()) + " isTrans = " + (shadowColor != null && shadowColor.isTransparent() ? "TRUE" : "FALSE"));
		System.out.println("Shadow is "+ (shadowColor != null && !shadowColor.isTransparent() ? "On" : "Off") );

		attName = "border.has.shadow";
        	attValue = new Boolean( shadowColor != null && !shadowColor.isTransparent() );

	}	else
	if (obj == _shapeBtn)
	{

		// A write happens whenever either shape is null or the two differ; an old and new value
		// that are equal return without writing.
		Integer newShape = (Integer) _shapeBtn.getSelectedValue();

        	//if we have a shape equal to the old one do nothing
        	if ((null == shape) || (null == newShape) ||
            		(newShape.intValue() != shape.intValue()))
        	{
                attName = "border.shape";
                		attValue = shape = newShape;

		// The arc field is re-gated on the new shape, mirroring setAttributes, so choosing round
		// rectangle makes it editable at once.
		boolean roundRectShape = (shape != null) && (shape.intValue() == CMapComponent.SHAPE_ROUND_RECTANGLE);		

		_rrarcFld.setEnabled(roundRectShape);
		_rrarcFld.setEditable(roundRectShape);

		}
		else	return;
	}	else
	if (obj == _backImageBtn)
	{


		// an image is already set: ask whether to replace or remove it
		if ((null != backImg) && ((null == backImgDM) || (backImgDM.intValue() != 1 )))
		{
	   		// When an image is present the user is asked to choose: select 1 removes the image, 0
	   		// goes on to the file dialog, and any other result returns.
	   		String selectMessages[] = {_i18n.getString("New"), _i18n.getString("Remove"), _i18n.getString("Cancel")};					

	        int select = CoreOptionPane.showMessage(_styleMod._coreWnd,
		                _i18n.getString("changeBackgroundImage"),
         		       _i18n.getString("changeBackgroundImageText"),
					selectMessages,
                _i18n.getString("selectLabel") );

			// Removal writes draw mode 1 before clearing the bitmap, and returns without the
			// shared write or the closing setAttributes refresh, so only the button icon and
			// tooltip are reset here.
			if (select==1) // remove the background image
			{

				backImgDM = new Integer(1);
				_styleMod.setSelectedEntitiesAttribute("background.bitmap.draw_mode", backImgDM, cmapId/*cmapId*/ );
				_styleMod.setSelectedEntitiesAttribute("background.bitmap", null, cmapId/*cmapId*/ );

				_backImageBtn.setIcon( _addImg);
				_backImageBtn.setToolTipText(_i18n.getString("SetBackground"));
				
				return;
			}
			else
			{
					// The remove icon is restored for both New and Cancel, since the image stays
					// set unless a new one replaces it.
					_backImageBtn.setIcon( _removeImg);	//set it to remove (and mode picker)	
					_backImageBtn.setToolTipText(_i18n.getString("RemoveBackground"));		

					if (select != 0)	return;
			}

		}

            	//Show the image dialog used for background images
              CMapComponent cComponent = _styleMod.getCurrentCMapComponent();		
              FolderFetcher folderFetcher = _styleMod.getFolderFetcher();
		// The current map's resource info supplies the cached server and project ids used to
		// choose the dialog's starting folder.
		ResourceInfo currentCMap = cComponent.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();

			// try to get current Project else
			// get the local server
			// else forget it.

		ViewEntry ve = null;
		ServerInfo serverInfo = null;
		PlaceInfo placeResponse = null;

		// The starting view is tried in up to three ways: the map's cached project on its server,
		// then the local place when its server id matches the map's as a string, then a place-info
		// request to the map's server. If all of these fail, ve stays null.
		try {
			ResourceInfo ri =
				folderFetcher.getResourceInfo(currentCMap.getCachedServerId(),
						      	currentCMap.getCachedProjectId(),
						      	currentCMap.getCachedProjectId(),
						      	"guess",
						      	"guess", null
				); // errorReporter
			ve = new ViewEntry(ri);
		} catch(Exception e2) {
			ResourceInfo ri =  null;
			try {
			    ri = folderFetcher.getLocalInfo();

			    if (ri.getCachedServerId().toString().equals(currentCMap.getCachedServerId().toString())) {
				    ve = new ViewEntry(ri);
			    } else {
				    Object response;

				    serverInfo =  ServerList.getServerList().getServerInfo(currentCMap.getCachedServerId());

				    GetPlaceInfoEvt greEvt = new GetPlaceInfoEvt(_styleMod,
									serverInfo,
									"guess",
									"guess",
									null); // errorReporter
				// The request and its single GetPlaceInfoRepEvt reply go through an
				// EventSynchronizer, and this worker thread blocks in go until that reply is
				// collected.
				EventSynchronizer eventSync = new EventSynchronizer(_styleMod._core, _styleMod);

				eventSync.addEventToPost(greEvt);
				eventSync.addExpectedReplyEvent(new GetPlaceInfoRepEvt());
				eventSync.setNrExpectedReplies(1 /* just one */ );
				eventSync.setTimeout(-1); // no limit
				eventSync.go(0, 17);

				response = eventSync.getReplyEvent();
				GetPlaceInfoRepEvt greRepEvt = (GetPlaceInfoRepEvt)response;
				placeResponse = greRepEvt._placeInfo;
				ve = new ViewEntry( placeResponse );
			   }
			} catch(Exception e3) {
			e3.printStackTrace();
				ve = null;
			}
		}

         		OpenDialog od = new OpenDialog(folderFetcher,
         				OpenDialog.VIEW_IMAGES,
         				_styleMod._coreWnd /*parent wnd*/, ve );

    	    	od.setTitle( _i18n.getString("setBackgroundImage") );
    	    	od.centerOnCoreWnd();
    	    	int result = od.showDlg();

             // Only result 1 picks a new image. Cancelling, a null pick or an image Java cannot
             // render aborts without changing anything.
             if (result == 1)
            	 {
            	 	 ResourceInfo    resourceInfo = od.getSelectedItem();
            	 	 if (null == resourceInfo) return;

            	 	 backImg = _styleMod.getImage(resourceInfo);

	     		// ignore images in formats Java does not support
	     		if (backImg == null || !((ExtIcon) backImg).isImageSupportedByJava())
	     		{
					return;
	     		}

			System.out.println("SS: Commiting change in background image");
            	 }
             else	return;

		// The bitmap goes through the shared write below; when the old draw mode is null or 1,
		// mode 5 is written first, so a new image never keeps the removal marker.
		attName = "background.bitmap";
		attValue = backImg;

		//set default draw mode if none is set
		if ((backImgDM == null) || (backImgDM.intValue() == 1 ) )
        	{	backImgDM = new Integer(5);
			_styleMod.setSelectedEntitiesAttribute("background.bitmap.draw_mode", backImgDM, cmapId/*cmapId*/ );
		}

	}	else
	if (obj == _imageModePickerBtn)
	{

		// Only SELECT changes count, and a new mode equal to the stored one returns; for example,
		// reselecting tile (2) while the mode is already 2 writes nothing.
		int newBackImgDM = ((Integer)_imageModePickerBtn.getSelectedValue()).intValue();

		//same do nothing
        	if ((itemChangeKind != SELECT) ||
            		((null != backImgDM) && (newBackImgDM == backImgDM.intValue())))
		{
                	return;
        	}


		attName = "background.bitmap.draw_mode";
		backImgDM = new Integer(newBackImgDM);
                	attValue = backImgDM;

	}	else
	if (obj == _imageLayoutBtn)
	{

		// Same rule as the draw mode: only a SELECT change to a different layout value is written.
		int newBackImgTA = ((Integer)_imageLayoutBtn.getSelectedValue()).intValue();

		//same do nothing
        	if ((itemChangeKind != SELECT) ||
            		((null != backImgTA) && (newBackImgTA == backImgTA.intValue())))
		{
                	return;
        	}


		attName = "background.bitmap.layout";
		backImgTA = new Integer(newBackImgTA);
                	attValue = backImgTA;

	}
	else
	if (obj == _alignModeBtn)	{	alignNodes();		}
	else
	if (obj == _lessStretchBtn)	{	stretchSelectedNodes(-CLICK_STRETCH_PERCENTAGE); 	}
	else
	if (obj == _moreStretchBtn)	{	stretchSelectedNodes(CLICK_STRETCH_PERCENTAGE); 	}
	else
	if (obj == _maxWidthFld)
	{

            //Now get the new width
            String widthAsText  = _maxWidthFld.getText()
                                .trim();
            // Empty text stands for -1, the full-width value.
            if (widthAsText.length() <= 0) widthAsText = "-1";
            int newWidth2 = -999;

            try {
                    newWidth2 = Integer.parseInt(widthAsText);
            } catch(NumberFormatException nfe) {
		    // newWidth2 stays at its invalid (negative) preset
		    // value, which is rejected below.
            }

            // Check for valid interval {0 (or more), *} + {-1 (all/full width)}
            if (newWidth2 < -1)
	    {	
		    // set copy of old value back (if new/invalid)

		    String oth = "";
            	    if (   (null != width) && ( width.intValue() > -1) ) 
			    oth = width.intValue() + "";
            	    _maxWidthFld.setText( oth );

                    return;
            }

            // Check if width unchanged, abort change if so
            if( ((null != width) && (width.intValue() == newWidth2)) )
            {return;}

            // A width change writes text.max.width as a Float immediately and width as an Integer
            // through the shared write; typing 200 writes 200.0 and 200. Valid input is -1 or any
            // value from 0 up: abc or -5 restores the old text, -1 and 0 are accepted.
            attName = "text.max.width";
            	newWidth = width = new Float(newWidth2);
		_styleMod.setSelectedEntitiesAttribute(attName, newWidth, cmapId/*cmapId*/ );
		
            attName = "width";
            	attValue = new Integer(newWidth2);


	}
	else
	if (obj == _rrarcFld)
	{

            //Now get the new RRect
            String arcAsText  = _rrarcFld.getText()
                                .trim();
            // Empty text becomes -1. Any value from -1 up to just below 0 means no arc and is
            // stored as null; for example, -0.5 passes the range check and writes null unless the
            // arc is already null.
            if (arcAsText.length() <= 0) arcAsText = "-1";
            float newRRArc = -999;

            try {
                    newRRArc = Float.parseFloat(arcAsText);
            } catch(NumberFormatException nfe) {
		    // newRRArc stays at its invalid (negative) preset
		    // value, which is rejected below.
            }

            // Check for valid interval {0 (or more), *} + {-1 (none)}
            if (newRRArc < -1)
	    {	
		    // set copy of old value back (if new/invalid)

		    String oth = "";
            	    // The old arc is restored as text only when it is above -1, so a null or -1
            	    // arc leaves the field empty.
            	    if (   (null != rrarc) && ( rrarc > -1) ) 
			    oth = rrarc + "";
            	    _rrarcFld.setText( oth );

                    return;
            }

            // Check if arc unchanged, abort change if so
            if(    ( (null != rrarc) && (rrarc.floatValue() == newRRArc) )
		|| 	((null == rrarc) && (newRRArc < 0)) )
            {return;}

            attName = "border.shape.rrarc";
                	attValue = rrarc = (newRRArc < 0) ? null : new Float(newRRArc);
	}

        // The closing setAttributes call runs on this worker thread, so it defers itself to the
        // event dispatch thread and the display refresh happens after this method returns.
        if (attName != null)
        {// Set Attributes 
            _styleMod.setSelectedEntitiesAttribute(attName, attValue,  cmapId/*cmapId*/ );
        }

        // Reset attribute display to ensure we show actual values in case user typed 
        // invalid values for example.
        setAttributes(backColor, backImg, /*draw*/backImgDM, 
	/*textAlignment*/backImgTA ,shadowColor, shape, width, rrarc);

    }


    /**
     * Set the enabled state of all controls of this Panel (greyed out when false).
     *
     * @param flag true for enabled, false for disabled (greyed out).
     */
    public void setEnabled(boolean flag) {
	// This overrides Swing's setEnabled and always defers through invokeLater, even on the event
	// thread; the component's own enabled state changes only when run calls superSetEnabled.
	new setEnabledOnSwingThread(flag);
    }
	
	/**
	 * Captures the requested flag, and its constructor queues it on the event dispatch thread;
	 * creating it is the whole call.
	 */
	public class setEnabledOnSwingThread implements Runnable {

		// temps
		protected boolean bEnabled;

		public setEnabledOnSwingThread(boolean b) {
			bEnabled = b;
			SwingUtilities.invokeLater( this );
		}
		public void run() {

		// Disabling greys out every control and also makes the three text fields non-editable.
		if (!bEnabled)
		{
		    setCompDisabled( _backColorBtn);
		    setCompDisabled( _shadowColorBtn);
		    setCompDisabled( _shapeBtn );

			//bkg
		    setCompDisabled( _backImageBtn);	
		    setCompDisabled( _imageModePickerBtn);
		    setCompDisabled( _imageLayoutBtn);

		     setCompDisabled( _alignModeBtn);
		    _spaceEvenlyRBtn.setEnabled( false );
		    _fixedGapRBtn.setEnabled( false );

		    _gapTxt.setEnabled( false );
		    _gapTxt.setEditable( false );

			// stretch/shrink
			setCompDisabled( _lessStretchBtn);
			_stretchSlider.setEnabled( false );
			setCompDisabled( _moreStretchBtn);

			_horizontalStretchBtn.setEnabled( false );
			_verticalStretchBtn.setEnabled( false );

		    _maxWidthFld.setEnabled( false );
		    _maxWidthFld.setEditable( false );

		    _rrarcFld.setEnabled( false );
		    _rrarcFld.setEditable( false );
        	}
		else
		{
			// Enabling first switches align, spacing and stretch off. It then rebuilds every
			// control from the stored style values through setAttributes, which turns those back
			// on only for two or more positional entities, and the image pickers only when a
			// selected node has an image.
			_backColorBtn.setEnabled(true);
			_shadowColorBtn.setEnabled( true);
			_shapeBtn.setEnabled( true );

			//bkg image
			_backImageBtn.setEnabled(true);	
			_imageModePickerBtn.setEnabled(true);
			_imageLayoutBtn.setEnabled(true);

			 _alignModeBtn.setEnabled( false );
			// The gap field becomes editable again, while its enabled state is left to the chain
			// rule in setAttributes.
			_gapTxt.setEditable( true );
			_spaceEvenlyRBtn.setEnabled( false );
			// stretch/shrink
			_lessStretchBtn.setEnabled( false );
			_stretchSlider.setEnabled( false );
			_moreStretchBtn.setEnabled( false );

			_horizontalStretchBtn.setEnabled( false );
			_verticalStretchBtn.setEnabled( false );

			// The arc field is not re-enabled here; setAttributes enables it only when the stored
			// shape is the round rectangle.
			_maxWidthFld.setEnabled( true );

			_maxWidthFld.setEditable( true );


			// Get the attribute values of the current selection (maybe multiple entities selected)
			ExtColor  backColor = (ExtColor)_backColorBtn.getClientProperty("style");
			Icon backImg = (Icon) _backImageBtn.getClientProperty("style");
			Integer backImgDM = (Integer)_backImageBtn.getClientProperty("styleDM");	//Draw mode
			Integer backImgTA = (Integer)_backImageBtn.getClientProperty("styleTA"); //Text align

			ExtColor  shadowColor = (ExtColor)_shadowColorBtn.getClientProperty("style");

			Integer shape = (Integer)_shapeBtn.getClientProperty("style");

			Float maxWidth = (Float)_maxWidthFld.getClientProperty("style");

			Float rrarc = (Float)_rrarcFld.getClientProperty("style");

			// This runs on the event dispatch thread, so setAttributes applies directly instead of
			// deferring again.
			setAttributes(backColor, backImg,backImgDM, backImgTA , shadowColor, shape, maxWidth, rrarc);
		}

		// The real component state changes last, after the child controls are set.
		superSetEnabled(bEnabled);
	} //run
    }



	/** 
      * ActionListener Interface method, when click detected from stretch-slider
      */	
	public void actionPerformed( final ActionEvent e) 
	{
		// The panel is registered as a listener only on the slider, but any other source is
		// ignored here as well.
		if (e.getSource() != _stretchSlider)	return;

		int i = _stretchSlider.getSliderPos();



		// slider_finished only resets the baseline to 0, so the next drag is measured from 0; it
		// causes no stretch.
		if (e.getActionCommand().equalsIgnoreCase("slider_finished"))
		{
			iLastSliderPos = 0;
			return;
		}
		else			
		if (e.getActionCommand().equalsIgnoreCase("slider_clicked"))
		{
			// slider_clicked stretches by the absolute slider position rather than by a
			// difference.
			stretchSelectedNodes(i);
			return;
		}

		// incremental move: stretch by the difference to the last position
		stretchSelectedNodes(i-iLastSliderPos);
		// Keeping i makes the next move a difference; slider positions 10 then 25 stretch by 10
		// then 15, so the accumulated scale goes 1.10 then 1.25.
		iLastSliderPos =  i; 
	}




	/**
	 * Registered in the constructor for CMapChangedEvt. A change posted by another module empties
	 * vStretchEntitys, so the next stretch with a non-empty selection sees a size mismatch and
	 * recaptures the original positions. Changes posted by the style module itself, including this
	 * panel's own move events, keep the stretch state.
	 */
	public void handleCMapChanged(CMapChangedEvt evt)
	{
		// if it is changed by someone else (ie could move/delete things that are in
		// our list => cmap modified => delete list

		if (evt.getOriginatingModule() != _styleMod)
		{	vStretchEntitys.removeAllElements();		}
	}



	/**
 	* Stretch state
 	*/
	protected int iLastSliderPos = 0;
	/**
	 * Center of the bounding box of the captured entities, used as the fixed point for every
	 * stretch in a session; it is null when nothing is captured.
	 */
	protected Point ptCenter = null;
	/**
	 * Entities captured for the current stretch session, compared with each new selection to
	 * decide whether a session must restart.
	 */
	protected Vector vStretchEntitys = new Vector(11);
	/**
	 * One StretchInfo per captured entity, in capture order, holding the positions that every
	 * scale is applied to.
	 */
	protected Vector vStretchInfos = new Vector(11);
	/**
	 * Accumulated scale factor of the session; 1.0 means the original positions.
	 */
	protected double dLastPercent = 1.0;

	/**
	 * Directions used by the last stretch; if either checkbox differs from these values, the next
	 * stretch starts a new session.
	 */
	protected boolean bHorz = true;
	protected boolean bVert = true;

	/**
	 * Pairs an entity with its position at capture time, so each stretch scales from that origin
	 * rather than from the last result.
	 */
	public class StretchInfo
	{

		PositionalEntity pe = null;
		Point ptOrigPos = new Point();

	}

	/**
	 * Synchronized because it is called both from the slider handler on the event thread and from
	 * commitStyleChange's worker threads, and both share the session fields.
	 */
	protected synchronized void stretchSelectedNodes(int percentMove) 
	{
		//Build on the specified percent. ex if currently at 10%. Another press of the button adds 10% => 20%

		CMapComponent cmapComp = _styleMod.getCurrentCMapComponent();
		Enumeration sEntities = cmapComp.getSelectedGraphicalEntitys();
		DrawingContext drawContext = cmapComp.getDrawingContext();

		//
		// Have the directions changed ?
		//

		boolean isNewSel = false;

			// check if direction has changed => new selection
			if ((bHorz != _horizontalStretchBtn.isSelected() ) || (bVert != _verticalStretchBtn.isSelected()))
			{	isNewSel = true;		}

			bHorz = _horizontalStretchBtn.isSelected();
			bVert = _verticalStretchBtn.isSelected();

			// A percentMove of 10 gives 0.1, which is added to the accumulated scale further down.
			double scale = ((double)(percentMove))/100;

			// With both boxes cleared both directions are used, but bHorz and bVert then hold
			// true, so every further call with both still cleared sees a direction change and
			// starts a new session.
			if (!bHorz && !bVert)	{bHorz = bVert = true;}

			// add selected concepts into vector
			Vector vSelCon = new Vector(vStretchInfos.size());
			while (sEntities.hasMoreElements())
			{
				Object obj = sEntities.nextElement();

				if (obj instanceof PositionalEntity)
				{	vSelCon.add(obj);			
					// An entity that was not captured before makes the selection new.
					if (!vStretchEntitys.contains(obj))	isNewSel = true;
				}
			}

			// A count mismatch catches entities that were deselected or cleared from the captured
			// list.
			if (vSelCon.size() != vStretchEntitys.size())	isNewSel = true;


			if (isNewSel)
			{
				// A new session resets the slider baseline, center and scale to 1, then records
				// each entity's current position as the origin for later scales, so repeated
				// stretches do not compound rounding.
				iLastSliderPos = 0; //reset slider also
				ptCenter = null;
				dLastPercent = 1;

				vStretchInfos = new Vector(vSelCon.size());
				vStretchEntitys = new Vector(vSelCon.size());


				//
				// Compute bounding box and each Cons pos from ctr
				//

				Rectangle bBox = null;
				Rectangle rect = null;
				
				Enumeration enu = vSelCon.elements();
				while (enu.hasMoreElements())
				{
					StretchInfo si = new StretchInfo();

					si.pe = (PositionalEntity)enu.nextElement();
					si.ptOrigPos.x = si.pe.getX();
					si.ptOrigPos.y = si.pe.getY();
					// The bounds come from the entity as a GraphicalEntity, measured in the map's
					// drawing context.
					rect = ((GraphicalEntity)si.pe).getBounds(drawContext);
					
					// The first rectangle becomes the running union, and Rectangle.add grows it in
					// place to cover each further one.
					if (bBox == null)	bBox = rect;
					else bBox.add(rect);

					// add sel. concept info
					vStretchInfos.add( si );
					vStretchEntitys.add( si.pe);
				}


				//
				// Compute bounding box center
				//
				if (bBox != null)
				{
					// The center is truncated to whole pixels.
					ptCenter = new Point((int)bBox.getCenterX(), (int)bBox.getCenterY());
				}

				//
				// Sel empty scenario could happen
				//
			}


			// With no positional entity selected, the session is cleared and nothing is posted.
			if (ptCenter == null || vStretchInfos == null || vStretchInfos.isEmpty())
			{
				ptCenter = null;
				dLastPercent = 1;

				vStretchInfos = new Vector(11);
				return;
			}





				//
				//use It
				//

				scale += dLastPercent;


				CMapModifyVectorOfEntitiesLocationEvt evt = new CMapModifyVectorOfEntitiesLocationEvt(_styleMod);

				// The first event of a session carries a null action id, and later events in the
				// same session carry CMapEvt.ignoreActionId.
				if (isNewSel)
					evt._actionId = null;
				else
					evt._actionId = CMapEvt.ignoreActionId;

				evt._cmapComp = cmapComp;
				evt._vEntities = vSelCon; 
				evt._vExtPointValues = new Vector( vStretchInfos.size() );


				// Scale each original position around the center

				for (int i = 0; i < vStretchInfos.size(); i++)
				{
					StretchInfo ctm = (StretchInfo)vStretchInfos.elementAt(i);

					ExtPoint p = new ExtPoint(ctm.ptOrigPos.x, ctm.ptOrigPos.y);
					// Each coordinate is scaled from its original offset to the center; with
					// center x 100 and scale 1.2, x 140 becomes 148 and x 60 becomes 52. The int
					// cast truncates toward zero.
					if (bHorz)		p.x = (int) ((ctm.ptOrigPos.x - ptCenter.x) * scale) + ptCenter.x;
					if (bVert)		p.y = (int) ((ctm.ptOrigPos.y - ptCenter.y) * scale) + ptCenter.y;


					evt._vExtPointValues.add(p);

				}

				try {
					// A failed post is only printed, but dLastPercent still advances below.
					_styleMod._core.postModuleEvt(evt);

				} catch (Exception ex) {
					ex.printStackTrace();
				}



				// Storing the applied scale makes the next call add its percentage on top, for
				// example 1.1 plus 0.1 gives 1.2.
				dLastPercent = scale;
	
	}





	
	/**
	 * Collects every selected entity of any kind, the spacing options and the gap, and asks
	 * CMapComponent.alignEntities for new positions; a non-null result's moved_entities and
	 * new_pos_info vectors become one move event.
	 */
	protected void alignNodes()
	{
    	// alignMode is one of the picker values 0 to 5 set up in the constructor.
    	int alignMode = ((Integer) _alignModeBtn.getSelectedValue()).intValue();


		CMapComponent cmapComp = _styleMod.getCurrentCMapComponent();
		Enumeration sEntities = cmapComp.getSelectedGraphicalEntitys();

		Vector  sel = new Vector(11);


		while (sEntities.hasMoreElements())
		{
			sel.add(sEntities.nextElement());	
		}

		boolean bSpacedEvenly = _spaceEvenlyRBtn.isSelected();

		// The fixed gap counts only when its checkbox is both enabled and checked.
		boolean bFixedGap = true &&
					_fixedGapRBtn.isEnabled() && _fixedGapRBtn.isSelected();

		// determine fixed gap
		int fixedGap = -1;

		// fixedGap stays -1 unless spacing evenly with a fixed gap; an entry that does not parse
		// is replaced by 22, both in the field and in the value used.
		if (bSpacedEvenly && bFixedGap)
		{
            try {
                    fixedGap = Integer.parseInt(_gapTxt.getText().trim());
            } catch(Exception nfe) {
		    //Bad input set to 22 default
            _gapTxt.setText("22");

            fixedGap = 22; //default
            }
		}

		// bAlignmentBasedOnPosition is static, so its current value is shared by every BoxPanel.
		Hashtable retVal = cmapComp.alignEntities(sel, alignMode, bAlignmentBasedOnPosition, bSpacedEvenly, fixedGap );

		if (retVal != null)
		{
			CMapModifyVectorOfEntitiesLocationEvt evt = new CMapModifyVectorOfEntitiesLocationEvt(_styleMod);

			evt._cmapComp = cmapComp;

			evt._vEntities = (Vector)retVal.get("moved_entities");
			evt._vExtPointValues = (Vector)retVal.get("new_pos_info");
		
			try {
				_styleMod._core.postModuleEvt(evt);
					// Clearing the captured entities makes the next stretch recapture positions
					// after the alignment has moved them.
					vStretchEntitys.removeAllElements();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
   	}



    /**
     * Color pickers whose current color is read through _currentColor and whose previous value is
     * stored as the "style" client property.
     */
    private ColorPickerButton		_backColorBtn;
    private ColorPickerButton		_shadowColorBtn;
    private IconPickerButton		_shapeBtn;

    /**
     * Text editors for the round-rect arc and the maximum width; each stores its previous value as
     * a Float "style" client property.
     */
    private JTextField				_rrarcFld;
    private JTextField				_maxWidthFld;

    private ImageIcon				_addImg  = null;	//used to indicate add action
    private ImageIcon				_removeImg = null;	//used to indicate remove action
    /**
     * Add or remove button for the background image; it also holds the image, draw mode and layout
     * as the style, styleDM and styleTA properties.
     */
    private JButton					_backImageBtn;
    private IconPickerButton		_imageModePickerBtn;
    private IconPickerButton		_imageLayoutBtn;

    /**
     * Alignment controls, enabled only when at least two positional entities are selected.
     */
    private IconPickerButton		_alignModeBtn;
    private JCheckBox				_spaceEvenlyRBtn;
    private JCheckBox				_fixedGapRBtn;
    private JTextField			_gapTxt;

    /**
     * Stretch controls, enabled under the same two-entity rule as alignment.
     */
    private JButton				_lessStretchBtn;
    private StretchSlider		_stretchSlider;
    private JButton				_moreStretchBtn;
    private JCheckBox				_horizontalStretchBtn;
    private JCheckBox				_verticalStretchBtn;


    /**
     * Static, so one setting applies to every BoxPanel; it is passed straight to alignEntities.
     */
    public static boolean bAlignmentBasedOnPosition = true;

	/**
	 * Percentage of one shrink or grow click, negated for shrinking.
	 */
	protected static final int CLICK_STRETCH_PERCENTAGE = 10;
} // BoxPanel
