package nlk.indexer;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import core.base.Core;
import core.base.Module;

import nlk.findTool.FindToolMod;

/**
 * The search module: it owns the Search window, the search panel above its restrict panel, which
 * the panel's Show/Hide toggle shows and hides. The window's files (queries.txt and the index of
 * My Cmaps) are kept in CMIndex._timeDir, by default the folder <root>.search beside the store's root
 * folder. It also makes the find tool that selects a search's words in an opened map.
 */
public class SearchMod extends Module implements SearchPanelListener
{
    private static SearchMod _searchMod;

    JFrame _wnd;
    SearchPanelGUI _spg;
    RestrictPanel _rp;

    public SearchMod(Core core)
    {
        super(core);
        _searchMod = this;
        if (CMIndex._timeDir == null)
        {
            File root = new File(System.getProperty("nlk.root", "cmaps")).getAbsoluteFile();
            CMIndex._timeDir = new File(root.getParentFile(), root.getName() + ".search").getPath();
        }
        new File(CMIndex._timeDir).mkdirs();
        if (FindToolMod.getFindToolMod() == null)
            new FindToolMod(core);
    }

    public static Module getModule()
    {
        return _searchMod;
    }

    /** Opens the Search window, making it the first time. Call on the event thread. */
    public JFrame showSearchWindow()
    {
        if (_wnd == null)
        {
            _rp = new RestrictPanel(_core, this, getI18N());
            _spg = new SearchPanelGUI(_core, this, _rp);
            _rp.addRestrictPanelListener(_spg);
            _spg.addListener(this);
            _rp.setVisible(false);
            _wnd = new JFrame(getI18N().getString("title"));
            _wnd.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            _wnd.getContentPane().add(_spg, BorderLayout.CENTER);
            _wnd.getContentPane().add(_rp, BorderLayout.SOUTH);
            _wnd.setSize(560, 480);
        }
        _spg.setVisible(true);
        _wnd.setVisible(true);
        return _wnd;
    }

    public void showClicked(boolean shown)
    {
        _rp.setVisible(shown);
        int h = _rp.getPreferredSize().height;
        _wnd.setSize(_wnd.getWidth(), _wnd.getHeight() + (shown ? h : -h));
        _wnd.validate();
    }

    public void closeClicked()
    {
        _wnd.setVisible(false);
    }
}
