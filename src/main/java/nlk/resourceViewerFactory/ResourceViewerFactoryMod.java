/*
 * Turns a resource reader into a window on screen and replies with that window. A cmap, recognised
 * by its MIME type, is read into a ConceptMap and shown in a CMapWnd built on the Swing event
 * thread. Any other resource is copied to a temporary file and opened through ExternalViewer.
 * Errors are printed and returned in the reply's _xcp, and the reply is posted either way.
 * Requests to move map entities are passed on to the cmap component named in the event.
 */
package nlk.resourceViewerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import core.base.Core;
import core.base.Module;
import nlk.base.ConceptMap;
import nlk.base.ResourceInfo;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.resourceViewers.externalViewer.ExternalViewer;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;

/**
 * Shows resources in windows: a cmap in a cmap window, anything else in the ExternalViewer. It also
 * moves the entities of a map as CMapModifyVectorOfEntitiesLocationEvt asks.
 */
public class ResourceViewerFactoryMod extends Module
{
    /** A window that shows one concept map. */
    public static class CMapWnd extends JFrame implements CMapComponentWndInterface
    {
        private final CMapComponent _cmapComp;

        public CMapWnd(ConceptMap cmap, Module module)
        {
            // A map without an info gets an empty window title.
            super(cmap.getResourceInfoRef() == null ? "" : cmap.getResourceInfoRef().getResourceName());
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            _cmapComp = new CMapComponent(cmap.getSelectedGraphicalRepRef());
            _cmapComp.setModule(module);
            getContentPane().add(new JScrollPane(_cmapComp));
            pack();
            // After pack, the window is grown to at least 500 by 400 pixels; for example, a packed
            // 300 by 600 becomes 500 by 600.
            setSize(Math.max(getWidth(), 500), Math.max(getHeight(), 400));
        }

        public CMapComponent getCMapComponentInFocus()
        {
            return _cmapComp;
        }
    }

    public ResourceViewerFactoryMod(Core core)
    {
        super(core);
        core.registerForModuleEvt(this, new ShowResourceInWnd_ResReaderEvt(null), this, "showResourceInWnd", 0);
        core.registerForModuleEvt(this, new CMapModifyVectorOfEntitiesLocationEvt(), this,
                                  "modifyEntitiesLocation", 0);
    }

    private static boolean isCMap(ResourceInfo ri)
    {
        String type = String.valueOf(ri.getResourceMIMETypeRef());
        // Only these two exact type strings count as a cmap. Any other type goes to the external
        // viewer, including a null type, which String.valueOf turns into "null".
        return type.equals("x-cmap/x-storable") || type.equals("application/cmap+xml");
    }

    public void showResourceInWnd(ShowResourceInWnd_ResReaderEvt evt)
    {
        ResourceWndShownEvt rep = new ResourceWndShownEvt();
        try
        {
            ResourceInfo ri = evt.resReader.getResourceInfo();
            if (isCMap(ri))
            {
                ConceptMap cmap = (ConceptMap) evt.resReader.readResource();
                // The reader's info is set on the map so that CMapWnd can take its title from it.
                cmap.setResourceInfoRef(ri);
                // A one-element array lets the lambda hand the window back, since a captured local
                // variable cannot be assigned.
                CMapWnd[] wnd = new CMapWnd[1];
                Runnable r = () ->
                {
                    wnd[0] = new CMapWnd(cmap, this);
                    wnd[0].setLocationByPlatform(true);
                    wnd[0].setVisible(evt._bSetVisible);
                };
                // invokeAndWait throws an Error when called on the event thread, so there the
                // runnable is run directly. From any other thread, the call blocks until the
                // window exists.
                if (SwingUtilities.isEventDispatchThread())
                    r.run();
                else
                    SwingUtilities.invokeAndWait(r);
                rep.resWnd = wnd[0];
            }
            else
            {
                // Characters other than letters, digits, underscore, dot and hyphen become
                // underscores, so the name can end a temp file name and keep its extension. For
                // example, "my map.png" gives "my_map.png".
                String name = ri.getResourceName().replaceAll("[^\\w.-]", "_");
                File f = File.createTempFile("resource", "-" + name);
                // The copy stays on disk while the viewer may read it, and is deleted when the JVM
                // exits.
                f.deleteOnExit();
                try (InputStream in = evt.resReader.getInputStream())
                {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                rep.resWnd = new ExternalViewer(_core).getWindowWithDisplayedResource(
                    f.toURI().toURL(), ri, evt.progressReporter, ri.getResourceName(), null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rep._xcp = e;
        }
        postReply(evt, rep);
    }

    public void modifyEntitiesLocation(CMapModifyVectorOfEntitiesLocationEvt evt)
    {
        // The event carries its own cmap component, and that component does the move.
        evt._cmapComp.modifyEntitiesLocation(evt);
    }
}
