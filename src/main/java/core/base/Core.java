package core.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import nlk.base.ObjectId;
import nlk.folderBrowser.FolderBrowserMod;
import nlk.indexer.SearchMod;
import nlk.styleSheets.StyleSheetMod;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceViewerFactory.ResourceViewerFactoryMod;

/**
 * The core of the desktop program: it holds the modules and delivers the events they post to the
 * listeners registered for them.
 */
public class Core
{
    /** The program's main window (the folder window of My Cmaps). */
    public JFrame _coreWnd;

    private final Vector<Module> _modules = new Vector<Module>();
    private final Vector<Handler> _handlers = new Vector<Handler>();

    private static class Handler
    {
        Class<?> _evtClass;
        Object _listener;
        Method _method;
        int _priority;
    }

    /**
     * Core [rootFolder] [file ...]: opens the local store (My Cmaps) at rootFolder (default nlk.root,
     * else ./cmaps; created if missing), saves each file into its root folder, and opens the program's
     * windows.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length > 0)
            System.setProperty("nlk.root", args[0]);
        ObjectId rootId = PrivServer.openStore(System.getProperty("nlk.root", "cmaps"));
        for (int i = 1; i < args.length; i++)
        {
            try (InputStream in = new FileInputStream(new File(args[i])))
            {
                ResourceHelper.saveResource(rootId, args[i], in);
            }
            catch (Exception e)
            {
                System.err.println(args[i] + " not saved: " + e);
            }
        }
        Core core = new Core();
        new ResourceManagerMod(core);
        new ResourceViewerFactoryMod(core);
        FolderBrowserMod folderBrowser = new FolderBrowserMod(core);
        JFrame myCmaps = folderBrowser.openFolderWnd(PrivServer.getPrivServer().getServerId(), rootId);
        myCmaps.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        core.setCoreWnd(myCmaps);
        SwingUtilities.invokeAndWait(new SearchMod(core)::showSearchWindow);
        StyleSheetMod styles = new StyleSheetMod(core);
        SwingUtilities.invokeAndWait(() -> styles.getWindow().setVisible(true));
    }

    void addModule(Module module)
    {
        _modules.add(module);
    }

    /** Sets the main window; modules without a window of their own centre their dialogs on it. */
    public void setCoreWnd(JFrame wnd)
    {
        _coreWnd = wnd;
        for (Module m : _modules)
            if (m._coreWnd == null)
                m._coreWnd = wnd;
    }

    /**
     * Registers listener.methodName(evt) for every posted event of the prototype's class. Listeners
     * of a higher priority are called first; equal priorities in the order of registration.
     */
    public void registerForModuleEvt(Module module, ModuleEvt prototype, Object listener,
                                     String methodName, int priority)
    {
        Handler h = new Handler();
        h._evtClass = prototype.getClass();
        h._listener = listener;
        h._priority = priority;
        for (Method m : listener.getClass().getMethods())
            if (m.getName().equals(methodName) && m.getParameterCount() == 1
                && m.getParameterTypes()[0].isAssignableFrom(h._evtClass))
                h._method = m;
        if (h._method == null)
            throw new IllegalArgumentException("no method " + methodName + "("
                                               + h._evtClass.getName() + ") in " + listener.getClass().getName());
        h._method.setAccessible(true);
        synchronized (_handlers)
        {
            int i = 0;
            while (i < _handlers.size() && _handlers.get(i)._priority >= priority)
                i++;
            _handlers.add(i, h);
        }
    }

    /** Removes every registration of the listener. */
    public void unregisterForModuleEvt(Object listener)
    {
        synchronized (_handlers)
        {
            _handlers.removeIf(h -> h._listener == listener);
        }
    }

    /**
     * Calls, on this thread, each listener registered for the event's class, in priority order.
     * Returns how many listeners it reached.
     */
    public int postModuleEvt(ModuleEvt evt)
    {
        Handler[] handlers;
        synchronized (_handlers)
        {
            handlers = _handlers.toArray(new Handler[0]);
        }
        int reached = 0;
        for (Handler h : handlers)
        {
            if (!h._evtClass.isInstance(evt))
                continue;
            reached++;
            try
            {
                h._method.invoke(h._listener, evt);
            }
            catch (InvocationTargetException e)
            {
                e.getCause().printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        return reached;
    }
}
