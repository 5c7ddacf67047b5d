/*
 * Collects where to search and how to restrict the search, and reports both to
 * RestrictPanelListeners through searchChanged. Location boxes, the folder box, the folder buttons
 * and the inner field and type boxes all end in notifyListeners, which computes every flag from
 * the current state, not from the event. A folder is added by posting a request to the folder
 * window and waiting for its reply. Folder ids, server ids and display names live in three
 * parallel vectors that are filled and cleared together.
 */
package nlk.indexer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;
import core.util.I18N;

import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;

/**
 * Where and how to search: the locations (My Cmaps, Places, the Web), the fields and types the
 * query is restricted to, and the folders it is restricted to (added from the folder window's
 * selection). Every change is told to the listeners.
 */
public class RestrictPanel extends JPanel implements ActionListener
{
    /**
     * These are I18N keys; the boxes show the localized strings, and those strings, not these
     * keys, are what the restriction vectors hold.
     */
    static final String[] FIELDS = {"sTitle", "sDescription", "sKeyword", "sConcept", "sLinkingPhrase",
                                    "sCreator", "sDisplayedComment", "sHiddenComment"};
    static final String[] TYPES = {"sCMap", "sImage", "sSound", "sMovie", "sText", "sMOM", "sDT",
                                   "sProject", "sKnowledgeModel", "sKnowledgeSoup"};

    public JCheckBox _cmapCheckBox;
    public JCheckBox _placesCheckBox;
    public JCheckBox _webCheckBox;
    /**
     * A check box; added folders restrict the search only while it is ticked.
     */
    public JCheckBox restrictSearchButton;
    /** Folder ids, and in the same order the id of each folder's server. */
    public Vector _folderRestriction = new Vector();
    public Vector _serverRestriction = new Vector();
    /** Localized type and field labels; empty for all. */
    public Vector _typeRestriction = new Vector();
    public Vector _fieldRestriction = new Vector();
    /** Whether the folders include some of My Cmaps, some of a place. */
    public boolean _myCmapsRestriction = false;
    public boolean _placesRestriction = false;
    public SearchFieldsPanel _sf;

    private Vector _listeners = new Vector();
    /**
     * Display text of each added folder, "server folder", shown in the folder list.
     */
    private Vector _folderNames = new Vector();
    private JList _folderList = new JList();
    private JButton _addFolderButton;
    private JButton _clearFoldersButton;
    private Core _core;
    private Module _module;

    public RestrictPanel(Core core, Module module, I18N i18n)
    {
        super(new BorderLayout());
        _core = core;
        _module = module;
        JPanel where = new JPanel(new FlowLayout(FlowLayout.LEFT));
        _cmapCheckBox = box(i18n.getString("MyCMaps"), true, where);
        _placesCheckBox = box(i18n.getString("Places"), true, where);
        _webCheckBox = box(i18n.getString("theWeb"), true, where);
        add(where, BorderLayout.NORTH);
        _sf = new SearchFieldsPanel(i18n);
        add(_sf, BorderLayout.CENTER);

        JPanel folders = new JPanel(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // box() already adds it to folders without a constraint; adding it again moves it to the
        // north slot, leaving the centre for the folder list.
        restrictSearchButton = box(i18n.getString("restrictFolders"), false, folders);
        folders.add(restrictSearchButton, BorderLayout.NORTH);
        _addFolderButton = new JButton(i18n.getString("addFolder"));
        _clearFoldersButton = new JButton(i18n.getString("clearFolders"));
        _addFolderButton.addActionListener(this);
        _clearFoldersButton.addActionListener(this);
        buttons.add(_addFolderButton);
        buttons.add(_clearFoldersButton);
        folders.add(buttons, BorderLayout.SOUTH);
        _folderList.setVisibleRowCount(3);
        folders.add(new JScrollPane(_folderList), BorderLayout.CENTER);
        add(folders, BorderLayout.SOUTH);
        setBorder(BorderFactory.createEmptyBorder(0, 13, 13, 13));
    }

    /**
     * Every box made here reports to this panel's actionPerformed, so ticking any location box
     * notifies the listeners.
     */
    private JCheckBox box(String label, boolean selected, JPanel panel)
    {
        JCheckBox b = new JCheckBox(label, selected);
        b.addActionListener(this);
        panel.add(b);
        return b;
    }

    public void addRestrictPanelListener(RestrictPanelListener l)
    {
        _listeners.add(l);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Any other source, a location box or the folder box, falls through to the notification
        // below.
        if (e.getSource() == _addFolderButton)
            addSelectedFolder();
        else if (e.getSource() == _clearFoldersButton)
        {
            _folderRestriction.clear();
            _serverRestriction.clear();
            _folderNames.clear();
            // Resetting both flags stops the cleared folders from turning My Cmaps or Places on.
            _myCmapsRestriction = _placesRestriction = false;
            _folderList.setListData(_folderNames);
        }
        notifyListeners();
    }

    /** Adds the folder selected in the folder window, or the window's own folder. */
    void addSelectedFolder()
    {
        try
        {
            // Posts the request and waits for exactly one reply; a missing reply or one without a
            // server id adds nothing.
            EventSynchronizer sync = new EventSynchronizer(_core, _module);
            sync.addEventToPost(new GetSelectedViewNodeEvt(_module));
            sync.addExpectedReplyEvent(new GetSelectedViewNodeRepEvt());
            sync.setNrExpectedReplies(1);
            sync.setTimeout(5000);
            sync.go(0, 17);
            GetSelectedViewNodeRepEvt rep = (GetSelectedViewNodeRepEvt) sync.getReplyEvent();
            if (rep == null || rep._serverId == null)
                return;
            // A selected folder with an id is used itself; otherwise the folder holding the
            // selection, so selecting a map in folder F adds F.
            String folder = (rep._isFolder && rep._resourceId != null ? rep._resourceId : rep._folderId).toString();
            String server = rep._serverId.toString();
            // Duplicates are checked by folder id only; returning before any add keeps the three
            // vectors aligned.
            if (_folderRestriction.contains(folder))
                return;
            _folderRestriction.add(folder);
            _serverRestriction.add(server);
            _folderNames.add(server + " " + folder);
            // A server id starting with "C" counts as My Cmaps, any other as a place.
            if (server.startsWith("C"))
                _myCmapsRestriction = true;
            else
                _placesRestriction = true;
            _folderList.setListData(_folderNames);
            // Ticking the folder box makes the new folder take effect at once; the listeners are
            // told by actionPerformed after this returns.
            restrictSearchButton.setSelected(true);
        }
        catch (Exception e)
        {
            // A failure is only printed; the click still notifies the listeners with the current
            // state.
            e.printStackTrace();
        }
    }

    void notifyListeners()
    {
        // Folders count only when the box is ticked and at least one folder was added.
        boolean folders = restrictSearchButton.isSelected() && !_folderRestriction.isEmpty();
        boolean restrict = folders || !_fieldRestriction.isEmpty() || !_typeRestriction.isEmpty();
        // A location is on when its box is ticked or an active folder restriction includes that
        // store. With My Cmaps unticked but a folder from a "C" server added and the folder box
        // ticked, myCmaps is still true. The web flag follows only its box, and other is always
        // false.
        for (int i = 0; i < _listeners.size(); i++)
            ((RestrictPanelListener) _listeners.get(i)).searchChanged(
                _cmapCheckBox.isSelected() || folders && _myCmapsRestriction,
                _placesCheckBox.isSelected() || folders && _placesRestriction,
                _webCheckBox.isSelected(), false, restrict);
    }

    /**
     * The field and type boxes. Ticking one adds its label to the restriction; none ticked is all.
     */
    public class SearchFieldsPanel extends JPanel implements ActionListener
    {
        private Vector _fieldBoxes = new Vector();
        private Vector _typeBoxes = new Vector();

        SearchFieldsPanel(I18N i18n)
        {
            super(new BorderLayout());
            // Three columns with as many rows as needed: the eight fields take three rows and the
            // ten types four.
            JPanel fields = new JPanel(new GridLayout(0, 3));
            JPanel types = new JPanel(new GridLayout(0, 3));
            for (int i = 0; i < FIELDS.length; i++)
                _fieldBoxes.add(addBox(i18n.getString(FIELDS[i]), fields));
            for (int i = 0; i < TYPES.length; i++)
                _typeBoxes.add(addBox(i18n.getString(TYPES[i]), types));
            fields.setBorder(BorderFactory.createTitledBorder(i18n.getString("onlyFields")));
            types.setBorder(BorderFactory.createTitledBorder(i18n.getString("onlyTypes")));
            add(fields, BorderLayout.NORTH);
            add(types, BorderLayout.SOUTH);
        }

        private JCheckBox addBox(String label, JPanel panel)
        {
            JCheckBox b = new JCheckBox(label);
            b.addActionListener(this);
            panel.add(b);
            return b;
        }

        /** Ticks the boxes whose labels are given; the restrictions become those labels. */
        public void setBoxes(Vector fields, Vector types)
        {
            set(_fieldBoxes, fields, _fieldRestriction);
            set(_typeBoxes, types, _typeRestriction);
        }

        private void set(Vector boxes, Vector labels, Vector restriction)
        {
            // When labels is the restriction itself, clearing would empty both, so the copy is
            // skipped and only the boxes are synced.
            if (labels != restriction)
            {
                restriction.clear();
                restriction.addAll(labels);
            }
            for (int i = 0; i < boxes.size(); i++)
            {
                JCheckBox b = (JCheckBox) boxes.get(i);
                // A box is ticked only when its exact localized text is among the labels; labels
                // matching no box still stay in the restriction.
                b.setSelected(labels.contains(b.getText()));
            }
        }

        public void actionPerformed(ActionEvent e)
        {
            JCheckBox b = (JCheckBox) e.getSource();
            // Any box that is not a field box is taken as a type box.
            Vector restriction = _fieldBoxes.contains(b) ? _fieldRestriction : _typeRestriction;
            // Removing before adding keeps each label at most once, whatever the earlier state;
            // unticking only removes it.
            restriction.remove(b.getText());
            if (b.isSelected())
                restriction.add(b.getText());
            notifyListeners();
        }
    }
}
