package nlk.util.nodeTextHandlers;

import java.awt.event.KeyEvent;

import nlk.base.GraphicalNode;

/**
 * Edits the label of a node in place: a caret, and a selection made with Shift and the caret keys.
 * Positions are character indexes of the label.
 */
public class TextEditHandler
{
    private final GraphicalNode _node;
    private int _cursorPos;
    /** The other end of the selection, or -1 when there is none. */
    private int _selectionAnchor = -1;
    private boolean _insertMode = true;

    public TextEditHandler(GraphicalNode node)
    {
        _node = node;
        _cursorPos = getText().length();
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

    public boolean getInsertMode()
    {
        return _insertMode;
    }

    public int getCursorPos()
    {
        return _cursorPos;
    }

    public void setCursorPos(int pos)
    {
        _cursorPos = Math.max(0, Math.min(pos, getText().length()));
        _selectionAnchor = -1;
    }

    /** Removes the selected text; null if none was selected, else [0] is the removed String. */
    public Object[] removeSelectedText()
    {
        if (_selectionAnchor < 0 || _selectionAnchor == _cursorPos)
            return null;
        String text = getText();
        int from = Math.min(_selectionAnchor, _cursorPos);
        int to = Math.max(_selectionAnchor, _cursorPos);
        _node.getNodeRef().setLabel(text.substring(0, from) + text.substring(to));
        _cursorPos = from;
        _selectionAnchor = -1;
        return new Object[] {text.substring(from, to)};
    }

    /** Puts text at the caret, inserting or over the characters that follow; the caret ends after it. */
    public Object addText(String text, boolean insert)
    {
        removeSelectedText();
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
        int len = getText().length();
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
}
