/*
 * Walks a store through a sequence of resource operations and prints the ResourceInfo after each
 * one. PrivServer.openStore must run first, because every later ResourceHelper call addresses
 * resources by ObjectId under the root it returns. A ConceptMap and a PNG, both built in memory,
 * are encoded to bytes and streamed into a new folder. Their saved ids then drive the copy, move,
 * rename, read-back and delete steps. The closing listing goes through ProjectManager for both
 * folders, so the result of the moves and the deletion shows in the output.
 */
package example;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ResourceHelper;
import nlk.xml.CXLExporter;

/**
 * The caller's part of the server-side calls: opens a store in the folder given as argument, creates a folder,
 * saves a CXL file and an image into it, copies one, moves one, renames one, reads the cmap back, deletes one,
 * and prints each ResourceInfo.
 */
public class StoreExample
{
    public static void main(String[] args) throws Exception
    {
        // Without an argument the relative path cmaps is used as the store folder.
        ObjectId root = PrivServer.openStore(args.length > 0 ? args[0] : "cmaps");
        System.out.println("store " + PrivServer.getPrivServer().getRootFolderPath() + ", root folder " + root);

        // The ACL gives the example user the admin permission on the new folder, and the same user
        // name and password are passed to createFolder.
        Vector<String> admin = new Vector<String>();
        admin.add("admin");
        ProjectAclInfo acl = new ProjectAclInfo();
        acl.addEntry("example", "secret", admin);
        ResourceInfo folder = ResourceHelper.createFolder("example", "secret", root,
            new ResourceInfo("Examples", "A folder", "example", "example", new MIMEType("x-nlk-project", "x-binary")), acl, null);
        print("created folder", folder);

        ConceptMap map = new ConceptMap();
        GraphicalNode sun = map.addConcept("Sun", 20, 20);
        GraphicalNode gives = map.addLinkingPhrase("gives", 120, 80);
        GraphicalNode light = map.addConcept("Light", 220, 140);
        map.connect(sun, gives);
        map.connect(gives, light);
        sun.setAttribute("background.color", new ExtColor(Color.YELLOW));
        // The map is encoded as CXL bytes in memory and saved under the new folder's id, so the
        // resource lands inside Examples rather than in the root.
        ResourceInfo cmap = ResourceHelper.saveResource(folder.getResourceId(), "Sun.cxl",
            new ByteArrayInputStream(CXLExporter.getEncodedBytes(map)));
        print("saved CXL file", cmap);

        // A 64 by 64 RGB image with an orange circle inset 8 pixels on each side, since 8 + 48 + 8
        // = 64.
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillOval(8, 8, 48, 48);
        // The graphics context is released before the pixels are encoded to PNG.
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        ResourceInfo image = ResourceHelper.saveResource(folder.getResourceId(), "sun.png",
            new ByteArrayInputStream(png.toByteArray()));
        print("saved image", image);

        ResourceInfo copy = ResourceHelper.copyResource(image.getResourceId(), root, "sun copy", false);
        print("copied image to the root", copy);

        // Only the cmap's folder changes; the later getCmap call still uses cmap.getResourceId()
        // from before the move.
        ResourceInfo moved = ResourceHelper.moveResource(cmap.getResourceId(), root, false);
        print("moved cmap to the root", moved);

        // Renaming works on a clone, so the old and new infos passed to setResourceInfo differ
        // only in name, and the current info is fetched again as the old value.
        ResourceInfo renamed = (ResourceInfo) ResourceHelper.getResourceInfo(image.getResourceId()).clone();
        renamed.setResourceName("the sun");
        ResourceHelper.setResourceInfo(image.getResourceId(), null, ResourceHelper.getResourceInfo(image.getResourceId()),
            renamed, null, null);
        // The info is read from the store again rather than printing renamed, so the output shows
        // what the store kept.
        print("renamed image", ResourceHelper.getResourceInfo(image.getResourceId()));

        // The map is read back by the id saved before the move, and its node labels and connection
        // count are printed.
        ConceptMap back = ResourceHelper.getCmap(cmap.getResourceId());
        StringBuilder labels = new StringBuilder();
        for (Node n : back.getNodes())
            labels.append(' ').append(n.getLabel());
        System.out.println("read cmap back:" + labels + ", " + back.getConnections().size() + " connections");

        // Only the copy in the root is deleted, and the original image stays in Examples.
        ResourceHelper.deleteResource(root, copy.getResourceId(), false, null, null, false);
        System.out.println("deleted " + copy.getResourceName());

        System.out.println("root folder now holds:");
        // The root is listed through the project of the root id, and Examples through the folder's
        // own id with its name as the prefix.
        for (Enumeration<ResourceInfo> e = ProjectManager.getProject(root).getResourceInfoRefs(); e.hasMoreElements();)
            print("  ", e.nextElement());
        for (Enumeration<ResourceInfo> e = ProjectManager.getProject(folder.getResourceId()).getResourceInfoRefs(); e.hasMoreElements();)
            print("  Examples/", e.nextElement());
    }

    /**
     * The printed form comes from ResourceInfo's toString.
     */
    private static void print(String what, ResourceInfo ri)
    {
        System.out.println(what + ": " + ri);
    }
}
