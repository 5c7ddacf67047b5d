package nlk.util.nodeTextHandlers;

import java.awt.event.KeyEvent;
import java.util.List;

import nlk.base.GraphicalNode;
import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;

/**
 * Edits the label of a node in place: a caret, and a selection made with Shift and the caret keys.
 * Positions are character indexes of a plain label, and the text slots of a MathML one (the contents
 * of its mtext, mi, mn, mo and ms elements in document order, the last position after them all).
 */
public class TextEditHandler
{
    private final GraphicalNode _node;
    private int _cursorPos;
    /** The other end of the selection, or -1 when there is none. */
    private int _selectionAnchor = -1;
    private boolean _insertMode = true;
    /** Whether the label was MathML when last seen: when it changes, the caret goes to the end. */
    private boolean _isML;

    public TextEditHandler(GraphicalNode node)
    {
        _node = node;
        _isML = getMarkup() != null;
        _cursorPos = length();
    }

    public GraphicalNode getNode()
    {
        return _node;
    }

    private String getText()
    {
        String s = _node.getNodeLabel();
        return s == null ? "" : s;
    }

    /** The label's MathML markup, or null for a plain label. */
    private String getMarkup()
    {
        return MathMLUtils.isMathML(getText()) ? getText() : null;
    }

    /** The last caret position: the label's length, or its number of slots. */
    private int length()
    {
        String ml = getMarkup();
        return ml == null ? getText().length() : MathMLUtils.getSlots(ml).size();
    }

    /** Follows the label as it is now (it may have become MathML since the edit began). */
    private void sync()
    {
        if (_isML != (getMarkup() != null))
        {
            _isML = !_isML;
            _cursorPos = length();
            _selectionAnchor = -1;
        }
        _cursorPos = Math.min(_cursorPos, length());
    }

    public boolean getInsertMode()
    {
        return _insertMode;
    }

    public int getCursorPos()
    {
        sync();
        return _cursorPos;
    }

    public void setCursorPos(int pos)
    {
        sync();
        _cursorPos = Math.max(0, Math.min(pos, length()));
        _selectionAnchor = -1;
    }

    /** Removes the selected text; null if none was selected, else [0] is the removed String. */
    public Object[] removeSelectedText()
    {
        sync();
        if (_selectionAnchor < 0 || _selectionAnchor == _cursorPos)
            return null;
        String text = getText();
        int from = Math.min(_selectionAnchor, _cursorPos);
        int to = Math.max(_selectionAnchor, _cursorPos);
        _cursorPos = from;
        _selectionAnchor = -1;
        if (_isML)
        {
            // the selected slots are emptied, and their texts returned
            List<int[]> slots = MathMLUtils.getSlots(text);
            String removed = "";
            for (int i = to - 1; i >= from; i--)
            {
                removed = MathMLUtils.getSlotText(text, slots.get(i)) + (i < to - 1 ? " " : "") + removed;
                text = MathMLUtils.setSlotText(text, slots.get(i), "");
            }
            _node.getNodeRef().setLabel(text);
            return new Object[] {removed};
        }
        _node.getNodeRef().setLabel(text.substring(0, from) + text.substring(to));
        return new Object[] {text.substring(from, to)};
    }

    /**
     * Puts text at the caret, inserting or over the characters that follow; the caret ends after it.
     * In a MathML label, text goes into the caret's slot (or a new last one), and markup after the
     * caret's slot, the caret after the markup's last slot.
     */
    public Object addText(String text, boolean insert)
    {
        removeSelectedText();
        if (_isML)
        {
            String ml = getText();
            List<int[]> slots = MathMLUtils.getSlots(ml);
            int[] slot = _cursorPos < slots.size() ? slots.get(_cursorPos) : null;
            if (MathMLUtils.isMathML(text))
            {
                ml = MathMLUtils.insertAfterSlot(ml, slot, text);
                _cursorPos = Math.min(_cursorPos + 1, slots.size()) + MathMLUtils.getSlots(text).size();
            }
            else if (slot == null)
                ml = MathMLUtils.insertAfterSlot(ml, null, "<mtext> " + MathMLUtils.encodeSpecialCharacters(text) + " </mtext>");
            else
                ml = MathMLUtils.setSlotText(ml, slot, MathMLUtils.getSlotText(ml, slot) + text);
            _node.getNodeRef().setLabel(ml);
            return ml;
        }
        String old = getText();
        int end = insert ? _cursorPos : Math.min(old.length(), _cursorPos + text.length());
        String label = old.substring(0, _cursorPos) + text + old.substring(end);
        _node.getNodeRef().setLabel(label);
        _cursorPos += text.length();
        return label;
    }

    /**
     * Edits for a key: a typed character, Backspace, Delete, Insert and the caret keys (with Shift,
     * they select). Returns true if the key was used.
     */
    public boolean handleKey(KeyEvent e)
    {
        sync();
        int len = length();
        if (e.getID() == KeyEvent.KEY_TYPED)
        {
            char c = e.getKeyChar();
            if (c < ' ' || c == KeyEvent.VK_DELETE || e.isControlDown() || e.isAltDown())
                return false;
            addText(String.valueOf(c), _insertMode);
            return true;
        }
        if (e.getID() != KeyEvent.KEY_PRESSED)
            return false;
        int pos;
        switch (e.getKeyCode())
        {
        case KeyEvent.VK_BACK_SPACE:
        case KeyEvent.VK_DELETE:
            if (removeSelectedText() != null)
                return true;
            if (_isML)
            {
                // the slots stay: Backspace takes the last character of the caret's slot (or of the last
                // slot at the end) and moves back from an empty one; Delete takes the first character
                List<int[]> slots = MathMLUtils.getSlots(getText());
                _cursorPos = Math.min(_cursorPos, len - 1);
                String s = _cursorPos < 0 ? "" : MathMLUtils.getSlotText(getText(), slots.get(_cursorPos));
                if (!s.isEmpty())
                    _node.getNodeRef().setLabel(MathMLUtils.setSlotText(getText(), slots.get(_cursorPos),
                        e.getKeyCode() == KeyEvent.VK_DELETE ? s.substring(1) : s.substring(0, s.length() - 1)));
                else if (e.getKeyCode() != KeyEvent.VK_DELETE)
                    _cursorPos--;
                _cursorPos = Math.max(0, _cursorPos);
                return true;
            }
            pos = e.getKeyCode() == KeyEvent.VK_DELETE ? _cursorPos : _cursorPos - 1;
            if (pos >= 0 && pos < len)
            {
                String text = getText();
                _node.getNodeRef().setLabel(text.substring(0, pos) + text.substring(pos + 1));
                _cursorPos = pos;
            }
            return true;
        case KeyEvent.VK_INSERT:
            _insertMode = !_insertMode;
            return true;
        case KeyEvent.VK_LEFT:
            pos = _cursorPos - 1;
            break;
        case KeyEvent.VK_RIGHT:
            pos = _cursorPos + 1;
            break;
        case KeyEvent.VK_HOME:
            pos = 0;
            break;
        case KeyEvent.VK_END:
            pos = len;
            break;
        default:
            return false;
        }
        int anchor = e.isShiftDown() ? (_selectionAnchor < 0 ? _cursorPos : _selectionAnchor) : -1;
        setCursorPos(pos);
        _selectionAnchor = anchor;
        return true;
    }

    /** The caret as an index of the text that is drawn: for MathML, the end of the caret's slot. */
    public int getTextOffset()
    {
        sync();
        return textOffset(_cursorPos);
    }

    /** The other end of the selection as an index of the text that is drawn, or -1 when there is none. */
    public int getSelectionTextOffset()
    {
        sync();
        return _selectionAnchor < 0 ? -1 : textOffset(_selectionAnchor);
    }

    private int textOffset(int pos)
    {
        if (!_isML)
            return pos;
        List<int[]> slots = MathMLUtils.getSlots(getText());
        String ml = pos < slots.size() ? getText().substring(0, slots.get(pos)[2]) : getText();
        return new AbstractMLItem.MLMath(ml).getText().length();
    }
}
