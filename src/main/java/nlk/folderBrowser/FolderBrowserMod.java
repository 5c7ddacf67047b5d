/*
 * Runs the folder windows of the local store and answers two module events: one opens a window on
 * a folder and one reports what is selected. Each FolderWnd lists the ResourceInfos its folder
 * held when the window was built, with a name, an icon and a type tooltip per row, and a
 * double-click on a row goes to openResource. The shared _activeWnd field ties the windows to
 * selection queries: window listeners and openFolderWnd write it, and getSelectedViewNode reads
 * it. Opening anything other than a folder takes two request and reply steps on a background
 * thread: get a reader from the resource manager, then ask the viewer factory to show it.
 */
package nlk.folderBrowser;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import core.base.Core;
import core.base.Module;
import core.util.EventSynchronizer;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.folderBrowser.GetSelectedViewNodeEvt;
import nlk.event.folderBrowser.GetSelectedViewNodeRepEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndEvt;
import nlk.event.folderBrowser.NewFolderBrowserWndRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.IconMapper;

/**
 * The folder windows: each lists the resources of one folder of the local store. A double-click
 * opens a folder in a new folder window, and any other resource through the resource manager and
 * the resource viewer factory.
 */
public class FolderBrowserMod extends Module
{
    /** A window that lists a folder. */
    public class FolderWnd extends JFrame
    {
        public final ObjectId _serverId;
        public final ObjectId _folderId;
        public final JList<ResourceInfo> _list;

        FolderWnd(ObjectId serverId, ObjectId folderId) throws Exception
        {
            // The title always comes from the local PrivServer, whatever serverId is: the root
            // folder shows MY_CMAPS, and any other folder shows its stored resource name.
            super(folderId.equals(PrivServer.getPrivServer().getRootFolderId()) ? ResourceManagerMod.MY_CMAPS
                  : PrivServer.getPrivServer().getResourceInfo(folderId).getResourceName());
            _serverId = serverId;
            _folderId = folderId;
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            Vector<ResourceInfo> infos = new Vector<ResourceInfo>();
            // The rows are a copy taken when the window is built, so resources added or removed
            // later don't appear until a new window is opened.
            for (Enumeration e = ProjectManager.getProject(folderId).getResourceInfoRefs(); e.hasMoreElements();)
                infos.add((ResourceInfo) e.nextElement());
            _list = new JList<ResourceInfo>(infos);
            _list.setCellRenderer(new DefaultListCellRenderer()
            {
                public Component getListCellRendererComponent(JList l, Object value, int index, boolean sel,
                                                              boolean focus)
                {
                    ResourceInfo ri = (ResourceInfo) value;
                    // Passes the resource name as the cell value so the row shows it instead of
                    // ResourceInfo.toString(), then puts in the resource's icon and a friendly
                    // type tooltip.
                    super.getListCellRendererComponent(l, ri.getResourceName(), index, sel, focus);
                    setIcon(IconMapper.getResourceIcon(ri));
                    setToolTipText(IconMapper.getUserFriendlyName(String.valueOf(ri.getResourceMIMETypeRef())));
                    return this;
                }
            });
            _list.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    int i = _list.locationToIndex(e.getPoint());
                    // locationToIndex returns the nearest row even for a point below the last row,
                    // so the bounds check keeps a double-click on empty space from opening the
                    // last resource.
                    if (e.getClickCount() == 2 && i >= 0 && _list.getCellBounds(i, i).contains(e.getPoint()))
                        openResource(FolderWnd.this, _list.getModel().getElementAt(i));
                }
            });
            addWindowListener(new WindowAdapter()
            {
                public void windowActivated(WindowEvent e)
                {
                    _activeWnd = FolderWnd.this;
                }

                public void windowClosed(WindowEvent e)
                {
                    // Clears _activeWnd only when this window is still the active one, so closing
                    // a background window leaves the selection of the current window in place.
                    if (_activeWnd == FolderWnd.this)
                        _activeWnd = null;
                }
            });
            getContentPane().add(new JScrollPane(_list));
            setSize(300, 400);
        }
    }

    /** The folder window that was last active. */
    private volatile FolderWnd _activeWnd;

    public FolderBrowserMod(Core core)
    {
        super(core);
        // Registers a blank event of each type with the core and names the method of this module
        // that handles it.
        core.registerForModuleEvt(this, new NewFolderBrowserWndEvt(null, null, null, null), this,
                                  "newFolderBrowserWnd", 0);
        core.registerForModuleEvt(this, new GetSelectedViewNodeEvt(null), this, "getSelectedViewNode", 0);
    }

    /** Opens and shows a window on the folder. */
    public FolderWnd openFolderWnd(ObjectId serverId, ObjectId folderId) throws Exception
    {
        // A one-slot array carries the window or the exception out of the lambda, because the
        // lambda can't assign a local and invokeAndWait returns nothing.
        Object[] ret = new Object[1];
        Runnable r = () ->
        {
            try
            {
                FolderWnd wnd = new FolderWnd(serverId, folderId);
                wnd.setLocationByPlatform(true);
                wnd.setVisible(true);
                // Set here as well as in windowActivated, so a selection query made right after
                // opening sees the new window.
                _activeWnd = wnd;
                ret[0] = wnd;
            }
            catch (Exception e)
            {
                ret[0] = e;
            }
        };
        // Builds the window directly when already on the Swing thread, because invokeAndWait
        // throws an Error when called from that thread.
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeAndWait(r);
        if (ret[0] instanceof Exception)
            throw (Exception) ret[0];
        return (FolderWnd) ret[0];
    }

    public void newFolderBrowserWnd(NewFolderBrowserWndEvt evt)
    {
        NewFolderBrowserWndRepEvt rep = new NewFolderBrowserWndRepEvt();
        try
        {
            // The event's _resourceId is the folder to show; its _projectId is not used.
            openFolderWnd(evt._serverId, evt._resourceId);
        }
        catch (Exception e)
        {
            rep._xcp = e;
        }
        // A reply is posted on success and on failure; _xcp stays null when the window opened.
        postReply(evt, rep);
    }

    public void getSelectedViewNode(GetSelectedViewNodeEvt evt)
    {
        GetSelectedViewNodeRepEvt rep = new GetSelectedViewNodeRepEvt();
        // Reads the volatile field once, so a window that closes between the null check and the
        // reads below can't make it null partway through.
        FolderWnd wnd = _activeWnd;
        if (wnd != null)
        {
            rep._serverId = wnd._serverId;
            rep._folderId = wnd._folderId;
            ResourceInfo ri = wnd._list.getSelectedValue();
            if (ri != null)
            {
                rep._resourceId = ri.getResourceId();
                // Uses the same folder test as openResource. With no row selected, _resourceId
                // stays null and _isFolder stays false, and with no window every id stays null.
                rep._isFolder = ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project");
            }
        }
        postReply(evt, rep);
    }

    /** Opens a resource of the window: a folder in a new folder window, anything else in a viewer. */
    void openResource(FolderWnd wnd, ResourceInfo ri)
    {
        // Folders open at once, on the Swing thread that runs the mouse listener, so openFolderWnd
        // builds the window directly.
        if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
        {
            try
            {
                openFolderWnd(wnd._serverId, ri.getResourceId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                JOptionPane.showMessageDialog(wnd, String.valueOf(e));
            }
            return;
        }
        // Reading and showing wait for replies, so they run off the event thread.
        Thread t = new Thread("FolderBrowser-Open")
        {
            public void run()
            {
                try
                {
                    EventSynchronizer es = new EventSynchronizer(_core, FolderBrowserMod.this);
                    es.addEventToPost(new GetResourceReaderEvt(FolderBrowserMod.this, wnd._serverId, wnd._folderId,
                                                               ri.getResourceId(), null, null, null));
                    es.addExpectedReplyEvent(new GetResourceReaderRepEvt());
                    // The reader must arrive before the viewer factory can be asked to show
                    // anything, so the two requests run one after the other.
                    es.go(0, 0);
                    GetResourceReaderRepEvt rr = (GetResourceReaderRepEvt) es.getReplyEvent();
                    // A failure in either step is thrown into the catch below, so both are printed
                    // and shown in the same way, and the show request is never posted after a
                    // failed read.
                    if (rr._exception != null)
                        throw rr._exception;
                    ShowResourceInWnd_ResReaderEvt show = new ShowResourceInWnd_ResReaderEvt(FolderBrowserMod.this);
                    show.resReader = rr._resourceReader;
                    // A new synchronizer is made for the second request instead of reusing the
                    // first one.
                    es = new EventSynchronizer(_core, FolderBrowserMod.this);
                    es.addEventToPost(show);
                    es.addExpectedReplyEvent(new ResourceWndShownEvt());
                    es.go(0, 0);
                    ResourceWndShownEvt shown = (ResourceWndShownEvt) es.getReplyEvent();
                    if (shown._xcp != null)
                        throw shown._xcp;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The message dialog goes through invokeLater because this code runs on the
                    // background thread, not the Swing thread.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(wnd, String.valueOf(e)));
                }
            }
        };
        // A daemon thread, so a request still waiting for its reply doesn't keep the JVM running
        // at exit.
        t.setDaemon(true);
        t.start();
    }
}
