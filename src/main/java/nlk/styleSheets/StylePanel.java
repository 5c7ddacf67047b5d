package nlk.styleSheets;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import core.util.I18N;

/**
 * The base of the Styles window's panels: the owning module, its strings, the dialog font, the
 * listeners that turn a user's change into <code>commitStyleChange</code>, and small layout helpers.
 */
public abstract class StylePanel extends JPanel {
	/** The kind of change a user's pick in a picker (or a click on a button) carries. */
	public static final int SELECT = ItemEvent.SELECTED;

	protected StyleSheetMod _styleMod;
	protected I18N _i18n;
	protected Font _dlgFont = new Font("Dialog", Font.PLAIN, 11);
	/** True while the panel shows values set from code: the listeners then drop the events. */
	protected boolean bIgnoreChanges = false;

	protected ActionListener _actionListener = e -> {
		if (!bIgnoreChanges)
			commitStyleChange(e.getSource(), SELECT);
	};

	protected ItemListener _itemListener = e -> {
		if (!bIgnoreChanges && e.getStateChange() == ItemEvent.SELECTED)
			commitStyleChange(e.getSource(), e.getStateChange());
	};

	public StylePanel(StyleSheetMod styleMod) {
		_styleMod = styleMod;
		_i18n = styleMod.getI18N();
	}

	public abstract void commitStyleChange(Object source, int kind);

	/** Gives the button its tool-button look and tooltip, and wires it to commitStyleChange(.., SELECT). */
	protected void fixUpButton(AbstractButton b, String toolTip) {
		if (toolTip != null)
			b.setToolTipText(toolTip);
		b.setMargin(new Insets(2, 2, 2, 2));
		b.setFocusable(false);
		b.setFocusPainted(false);
		b.addActionListener(_actionListener);
	}

	protected void setCompDisabled(JComponent c) {
		if (c instanceof AbstractButton)
			((AbstractButton) c).setSelected(false);
		c.setEnabled(false);
	}

	/** Shows a toggle's selected state on a plain button: lowered when selected. */
	protected void updateToggleBtn(AbstractButton b) {
		b.setBorder(b.isSelected() ? BorderFactory.createLoweredBevelBorder() : UIManager.getBorder("Button.border"));
	}

	protected void superSetEnabled(boolean b) {
		super.setEnabled(b);
	}

	protected Component createExpandingVerticalSpace() {
		return Box.createVerticalGlue();
	}

	protected Component createExpandingHorizontalSpace() {
		return Box.createHorizontalGlue();
	}

	protected Component createStaticHorizontalSpace(int px) {
		return Box.createRigidArea(new Dimension(px, 0));
	}

	/** A titled tool section around its content; enabling it enables the content's children. */
	public static class ToolPanel extends JPanel {
		protected JComponent _content;

		public ToolPanel(String title, JComponent content) {
			super(new BorderLayout());
			_content = content;
			setOpaque(false);
			setBorder(BorderFactory.createCompoundBorder(new MyAATitledBorder(new EtchedBorder(), title,
				TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 11)), BorderFactory.createEmptyBorder(2, 3, 3, 3)));
			add(content);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);
			for (Component c : _content.getComponents())
				c.setEnabled(b);
		}
	}
}
