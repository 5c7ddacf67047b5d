/*
 * Opens a Swing window on a resource URL and returns it, choosing the view by the resource's major
 * MIME type. An image goes in a label. Text goes in an editor pane that loads the page and follows
 * activated links. Any other type is shown as a line giving its name, type and URL. The window is
 * built and shown on the event dispatch thread. A failure there, or in handing off to that thread,
 * is rethrown to the caller as one GenericXcp.
 */
package nlk.resourceViewers.externalViewer;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;

import core.base.Core;
import core.util.CoreProgressDialog;
import edu.uwf.exception.GenericXcp;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

/**
 * Shows a resource that is no cmap in a window of its own: an image, or a page (HTML or text;
 * links are followed in the same window). Other types show their name, type and address.
 */
public class ExternalViewer
{
    private final Core _core;

    public ExternalViewer(Core core)
    {
        _core = core;
    }

    /** Opens a window on the resource at url and returns it. */
    public JFrame getWindowWithDisplayedResource(URL url, ResourceInfo ri, CoreProgressDialog progress,
                                                 String title, Component parent) throws GenericXcp
    {
        // One-element arrays carry the window and any failure out of the runnable, which may run
        // on another thread.
        JFrame[] wnd = new JFrame[1];
        Exception[] xcp = new Exception[1];
        Runnable r = () ->
        {
            try
            {
                wnd[0] = createWindow(url, ri, title);
                wnd[0].setLocationRelativeTo(parent);
                wnd[0].setVisible(true);
            }
            catch (Exception e)
            {
                xcp[0] = e;
            }
        };
        try
        {
            // On the event thread the runnable runs directly, because invokeAndWait would throw
            // there. From other threads the caller waits until the window is shown.
            if (SwingUtilities.isEventDispatchThread())
                r.run();
            else
                SwingUtilities.invokeAndWait(r);
        }
        catch (Exception e)
        {
            // Exceptions from invokeAndWait itself, such as an interrupted wait, are recorded just
            // like a failure inside the runnable.
            xcp[0] = e;
        }
        if (xcp[0] != null)
            throw new GenericXcp("can not show " + url, xcp[0]);
        return wnd[0];
    }

    private JFrame createWindow(URL url, ResourceInfo ri, String title) throws Exception
    {
        JFrame f = new JFrame(title);
        f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        MIMEType type = ri == null ? null : ri.getResourceMIMETypeRef();
        // With no info, or with a null type, the resource is treated as text and loaded as a page.
        String major = type == null ? "text" : type.getMajorType();
        Component view;
        if (major.equals("image"))
        {
            ImageIcon icon = new ImageIcon(url);
            // ImageIcon does not throw on unreadable data, so a width of zero or less is what
            // marks the URL as not an image.
            if (icon.getIconWidth() <= 0)
                throw new GenericXcp("not an image: " + url);
            view = new JLabel(icon);
        }
        else
        {
            JEditorPane page = new JEditorPane();
            page.setEditable(false);
            // Only the text major type loads the URL. Other types show a description, which is the
            // bare URL when there is no info.
            if (major.equals("text"))
                page.setPage(url);
            else
                page.setText((ri == null ? "" : ri.getResourceName() + " (" + type + ")\n") + url);
            page.addHyperlinkListener(e ->
            {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                {
                    try
                    {
                        // An activated link replaces the page in the same pane. A failure to load
                        // it is printed and not passed on.
                        page.setPage(e.getURL());
                    }
                    catch (Exception x)
                    {
                        x.printStackTrace();
                    }
                }
            });
            // This preferred size makes pack give the page a 640 by 480 view.
            page.setPreferredSize(new Dimension(640, 480));
            view = page;
        }
        f.getContentPane().add(new JScrollPane(view));
        f.pack();
        return f;
    }
}
