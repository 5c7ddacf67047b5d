/*
 * A Swing dialog that lists one folder of the store at a time and hands back the resource the user
 * picks. The constructor builds an inner ResourceChooser and the Open and Cancel buttons; showDlg
 * opens the local root if the chooser has not been sent anywhere yet, then returns _status once
 * setVisible returns. pick serves both the Open button and a double-click in the list: a folder is
 * entered in place, and any other resource is stored, sets status 1 and disposes the dialog.
 * Folder contents come from the FolderFetcher; in view mode 4 they are filtered to folders and
 * image types.
 */
package nlk.util.resourceChoosers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import core.base.CoreDialog;
import nlk.base.ResourceInfo;
import nlk.resio.ProjectManager;
import nlk.util.FolderFetcher;

/**
 * A modal chooser over the store. View mode 4 picks an image resource: it lists the folders and
 * images of a folder; a double-click opens a folder or picks an image.
 */
public class OpenDialog extends CoreDialog {
	public static final int VIEW_IMAGES = 4;

	protected FolderFetcher _fetcher;
	protected int _viewMode;
	protected ResourceChooser _chooser = new ResourceChooser();
	/**
	 * Stays 0 unless pick stores a non-folder resource and sets it to 1; Cancel leaves it at 0.
	 */
	protected int _status = 0;
	/**
	 * Null until a non-folder resource is picked.
	 */
	protected ResourceInfo _selected;

	public OpenDialog(FolderFetcher ff, int viewMode, Frame parent, ViewEntry start) {
		this(ff, viewMode, parent);
		// Going to the start entry sets _bStarted, so showDlg will not then replace this folder
		// with the local root.
		_chooser.go(start);
	}

	/** A chooser that opens at the local root unless its resource chooser is sent elsewhere first. */
	public OpenDialog(FolderFetcher ff, int viewMode, Frame parent) {
		super(parent, "", true);
		_fetcher = ff;
		_viewMode = viewMode;
		JButton open = new JButton("Open"), cancel = new JButton("Cancel");
		// Open uses the list selection; pick returns at once on null, so Open with nothing
		// selected does nothing.
		open.addActionListener(e -> pick(_chooser.getSelected()));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(open);
		buttons.add(cancel);
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		p.add(_chooser);
		p.add(buttons, BorderLayout.SOUTH);
		setContentPane(p);
		setSize(360, 320);
	}

	public ResourceChooser getResourceChooser() {
		return _chooser;
	}

	/** Shows the dialog until the user picks (1) or cancels (0). */
	public int showDlg() {
		// Only a chooser that was never sent anywhere falls back to the local root.
		if (!_chooser._bStarted)
			_chooser.go(null);
		setVisible(true);
		return _status;
	}

	public ResourceInfo getSelectedItem() {
		return _selected;
	}

	protected void pick(ResourceInfo ri) {
		if (ri == null)
			return;
		// A folder is entered rather than chosen, so the dialog stays open on it.
		if (ViewEntry.isFolder(ri)) {
			_chooser.go(new ViewEntry(ri));
			return;
		}
		_selected = ri;
		_status = 1;
		dispose();
	}

	/** The list of one folder's entries, with a way up to its parent folder. */
	public class ResourceChooser extends JPanel {
		protected JLabel _folderLbl = new JLabel();
		protected DefaultListModel<Object> _model = new DefaultListModel<Object>();
		protected JList<Object> _list = new JList<Object>(_model);
		protected ResourceInfo _folder;
		protected boolean _bStarted = false;

		public ResourceChooser() {
			super(new BorderLayout(3, 3));
			JButton up = new JButton("Up");
			up.addActionListener(e -> {
				// With no folder shown yet, or a null parent info, Up does nothing.
				ResourceInfo parent = _folder == null ? null : ProjectManager.getResourceInfo(ProjectManager.getParentIdNoXcp(_folder.getResourceId()));
				if (parent != null)
					show(parent);
			});
			JPanel top = new JPanel(new BorderLayout());
			top.add(_folderLbl);
			top.add(up, BorderLayout.EAST);
			add(top, BorderLayout.NORTH);
			_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Double-click goes through the same pick as the Open button.
					if (e.getClickCount() == 2)
						pick(getSelected());
				}
			});
			add(new JScrollPane(_list));
		}

		/** Opens the entry's folder (the entry itself, a place's root, or else the local root). */
		public void go(ViewEntry entry) {
			_bStarted = true;
			try {
				ResourceInfo folder = entry == null ? null : entry.getResourceInfo();
				// A place entry has no resource info of its own; its root folder is fetched from
				// its server with the guest login, and that replaces any folder from the entry.
				if (entry != null && entry.getPlaceInfo() != null)
					folder = _fetcher.getResourceInfo(entry.getPlaceInfo().getServerId(), entry.getPlaceInfo().getRootFolderId(),
						entry.getPlaceInfo().getRootFolderId(), "guest", "guest", null);
				// No entry, or a fetch that gives null, falls back to the local root.
				if (folder == null)
					folder = _fetcher.getLocalInfo();
				// If the resolved info is not a folder, the listing shown stays as it was.
				if (ViewEntry.isFolder(folder))
					show(folder);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		protected void show(ResourceInfo folder) {
			_folder = folder;
			_folderLbl.setText(folder.getResourceName());
			// The model is cleared before the fetch, so a failed fetch leaves an empty or partly
			// filled list while the label already names the new folder.
			_model.clear();
			try {
				for (ResourceInfo ri : _fetcher.getFolderContents(folder)) {
					String type = String.valueOf(ri.getResourceMIMETypeRef());
					// String.valueOf turns a null MIME type into the text "null", which fails the
					// image test; folders always pass, and outside view mode 4 every entry passes.
					if (ViewEntry.isFolder(ri) || _viewMode != VIEW_IMAGES || type.startsWith("image/"))
						_model.addElement(new ViewEntry(ri));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public ResourceInfo getSelected() {
			Object o = _list.getSelectedValue();
			// The cast holds because show adds only ViewEntry elements.
			return o == null ? null : ((ViewEntry) o).getResourceInfo();
		}
	}
}
