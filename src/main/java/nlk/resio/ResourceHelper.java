/*
 * Static entry points that read, write, copy, move and delete stored resources and folders,
 * handing storage work to WriteManager, ProjectManager and the one PrivServer held in _privServer.
 * Writes follow a token sequence: a begin call yields a WriteToken, writePart calls add named
 * parts, and doneWritingResource (directly or through doneSavingResource) commits them and returns
 * the final ResourceInfo. Concept map data arrives as CXL XML, as a serialized ConceptMap or as a
 * zip with a "cmap" entry, and is stored either as XML bytes or as a decoded object, chosen by
 * save-as-XML flags. Operations that change a folder's contents then recompute that folder's size
 * and mark it for recache, and when a non-root folder reaches one item (or, on delete, zero) its
 * parent folder is recached too. Home and cloud folder creation adds ACL construction from LDAP or
 * local accounts, and a lock-guarded cached id picks the numbered cloud subfolder for new
 * accounts.
 */
package nlk.resio;

import edu.uwf.utils.SharedInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.annotate.Annotations;
import nlk.base.AliasResource;
import nlk.base.Authentication;
import nlk.base.ConceptMap;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ResourceReference;
import nlk.exception.DuplicateElementXcp;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

public class ResourceHelper {


   /**
    * Deserializes the stored file for resourceId into an AliasResource, limiting the classes that
    * may be read with the STORED_CLASSES filter. Any failure, such as a missing file, an
    * unreadable stream or a different stored class, is printed and gives null rather than an
    * exception, so callers must check the result for null.
    */
   public static AliasResource getAliasResource(ObjectId resourceId) {
      String meth = "ResourceHelper::getAliasResource: ";
      String pathname = ProjectManager.findResourcePathname(resourceId);
      FileInputStream fis = null;
      ObjectInputStream ois = null;
      AliasResource aliasResource = null;
      try {
         ois = new ObjectInputStream(fis = new FileInputStream(pathname));
         // The filter has to be installed before readObject; ObjectInputStream refuses to change
         // its filter once reading has started.
         ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
         aliasResource = (AliasResource)ois.readObject();
      }
      catch (Throwable t) {
         System.out.println(meth+"Could not resolve alias resource " +
                            pathname + " into a java object.");
         t.printStackTrace();
      }
      finally {
         // Either stream can still be null when opening the file failed; the empty catches absorb
         // that NullPointerException as well as any close error.
         try {ois.close();} catch (Exception e) {}
         try {fis.close();} catch (Exception e) {}
      }
      return aliasResource;
   }


   /**
    * Returns the first text line of the URL resource's file. Each failure case, whether a missing
    * path, a directory, an empty file or any exception including one from the pathname lookup, is
    * logged and turned into an empty string, so callers receive "" instead of an exception in
    * these cases.
    */
   public static String getDestinationURLFromURLResource(ObjectId resourceId) 
                                            throws ResioXcp {
      String meth = "ResourceHelper::getDestinationURLFromURLResource: ";
      BufferedReader br=null;
      try {
         String pathname = ProjectManager.findResourcePathname(resourceId);
         File file = new File(pathname);
         if (!file.exists()) {
            System.out.println(meth+"ERROR: resourceId "+resourceId+
                               " points to "+pathname+
                " but that path does not exist! Returning an empty string");
            return "";
         }
         if (file.isDirectory()) {
            System.out.println(meth+"ERROR: resourceId "+resourceId+
                               " points to "+pathname+" but that path is a "+
                               "directory. Returning an empty string.");
            return "";
         }
         br = new BufferedReader(new FileReader(file));
         // Only the first line is used; anything after it in the file is ignored, and readLine
         // drops the line terminator.
         String s = br.readLine();
         if (s == null) {
            System.out.println(meth+"ERROR: resourceId "+resourceId+
                               " points to "+pathname+" but we could not "+ 
                               "read the first text line from this file. "+
                               " Maybe it is empty or maybe it is not a"+
                               " text file. Returning an empty string.");
            return "";
         }
         return s;
      }
      catch (Exception e) {
         e.printStackTrace();
         return "";
      }
      finally {
         // br is still null on the early returns before the reader was opened; the catch absorbs
         // that.
         try {br.close();} catch (Exception e) {}
      }
   }


   /**
    * Pass-through to PrivServer for the ACL stored on the resource.
    */
   public static ProjectAclInfo getProjectAclInfo(ObjectId resourceId) 
                                                  throws ResioXcp {
      return _privServer.getProjectAclInfo(resourceId);
   }


   public static ProjectAclInfo getDefaultProjectAclInfo(ObjectId resourceId) 
                                                         throws ResioXcp {
      return _privServer.getDefaultProjectAclInfo(resourceId);
   }


   /**
    * The ACL is written first and only then is the change announced; if setProjectAclInfo throws,
    * no notification is sent.
    */
   public static void setProjectAclInfo(ObjectId resourceId, 
                                        ProjectAclInfo prjAclInfo, int writeFlags) 
                                                                throws ResioXcp {
      _privServer.setProjectAclInfo(resourceId, prjAclInfo, writeFlags);
      _privServer.notifyServiceProjectAclModified(resourceId);
   }
	  
	
	/**
	 * Convenience form that passes no ResourceInfo, so the four-argument overload derives name,
	 * ids and MIME type from the data or the file name.
	 */
	public static ResourceInfo saveResource(ObjectId resourceId, String fileName,
																					InputStream data) throws ResioXcp {
				return saveResource(resourceId, fileName, data, null);
	}

   /*
    * If the resourceInfo parameter is null, the resource's id, name and
    * creator name will be filled in with appropriate values.
    */
public static ResourceInfo saveResource(ObjectId resourceId, String fileName,
                                            InputStream data, ResourceInfo resourceInfo) 
                                            throws ResioXcp {

        // Prints the target folder id and file name on every call before any work is done.
        String meth = "ResourceHelper::saveResource: ";
        System.out.println(meth+"folderId == "+ resourceId + " filename == " +fileName);
        // The File object is only handed to MIME detection; the name itself also feeds
        // getResourceName below.
        File file = new File(fileName);
        MIMEType mimeType = null;
        // A MIME type carried by the supplied resourceInfo takes precedence; only when there is
        // none, or it is null, is the type derived from the file name.
        if (resourceInfo != null) {
                mimeType = resourceInfo.getResourceMIMETypeRef();
        }

        if (mimeType == null)
                mimeType = MIMETypeFileInfoMapper.getMIMEType(file);

        String resName = MIMETypeFileInfoMapper.getResourceName(fileName, mimeType);

        ConceptMap cmapObj=null;
        // CXL XML is decoded into a ConceptMap and the stored type switched to the serialized
        // form, so an uploaded XML map is saved as an object part. If building the new MIMEType
        // fails, the error is printed and the XML type is kept while the decoded object is still
        // written.
        if (mimeType.toString().equalsIgnoreCase("application/cmap+xml")    ) {
            try {
                mimeType = new MIMEType("x-cmap/x-storable");
            } catch (InvalidParameterXcp ipxcp) {ipxcp.printStackTrace();};

            cmapObj = CXLImporter.getDecodedMap(data);
        }
        else if(mimeType.toString().equalsIgnoreCase("x-cmap/x-storable")) {

            // Serialized uploads may be raw or zipped; getCmapPart handles both and returns null
            // when neither can be deserialized, which is reported as an unchecked
            // InvalidParameterException rather than a ResioXcp.
            cmapObj = getCmapPart(data);

            if (cmapObj == null){
                throw new InvalidParameterException("unable to get cmap part");
            }
        }

        // Map branch: with no caller info, the map's embedded ResourceInfo is reused but renamed
        // to the upload name and given fresh ids, so the stored copy does not carry the ids
        // embedded in the map; a map without embedded info gets placeholder owner and creator
        // values.
        if (cmapObj!=null) {
                if (resourceInfo == null) {
                        resourceInfo = cmapObj.getResourceInfoRef();
                        if (resourceInfo == null){
                                resourceInfo = new ResourceInfo(resName, "This is the resource description",
                                        "owner", "creator",mimeType);
                        }
                        else {
                                resourceInfo.setResourceName(resName);
                                resourceInfo.setIdToNewId( new ObjectId());
                                resourceInfo.setNewResourceId( new ObjectId());
                        }
                }
                // clear out the URLToResource stuff
                resourceInfo.clearURLToResource();
                Hashtable convertedIds = new Hashtable();
                // The WriteToken ties the following writePart to this begin call;
                // doneWritingResource commits it and returns the resulting info.
                WriteToken wtkn = WriteManager.beginWritingResource(resourceId,
                                resourceInfo);
                // Both branches store their content under the part name "cmap", even for non-map
                // types, tagged with the MIME type string chosen above.
                WriteManager.writePart(wtkn, "cmap", mimeType.toString(), cmapObj);
                return WriteManager.doneWritingResource(wtkn,convertedIds);
        }

        else {
                // Non-map content is written as the raw input stream without parsing; placeholder
                // info built from resName and the detected type is used only when the caller gave
                // none.
                if (resourceInfo == null)
                        resourceInfo = new ResourceInfo(resName, "This is the resource description",
                     		   "owner", "creator",mimeType);
                WriteToken wtkn = WriteManager.beginWritingResource(resourceId,
                                resourceInfo);
                WriteManager.writePart(wtkn, "cmap", mimeType.toString(), data);
                Hashtable convertedIds = new Hashtable();
                return WriteManager.doneWritingResource(wtkn,convertedIds);
        }
}


    /**
     * Buffers the whole input, then tries to read a serialized ConceptMap from a zip entry named
     * "cmap" (case ignored) or, failing that, from the raw bytes. If plain deserialization hits
     * ClassNotFoundException, a fresh stream is built from the buffer and passed through
     * SerializationErrorFixer for a second attempt. I/O errors, and class errors on the retry,
     * give null; the input stream is read to its end but not closed here.
     */
    private static ConceptMap getCmapPart(InputStream data) {
        ZipInputStream zis = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] inData = new byte[4096];

        try {
            // Copies in 4096-byte chunks until read reports no more bytes; the buffered copy lets
            // the same data be parsed more than once.
            while ((bytesRead = data.read(inData)) > 0) {
                baos.write(inData, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        byte[] byteArray = baos.toByteArray();

        boolean cmapInZip = false;
        ZipEntry ze = null;

        try {
            zis = new ZipInputStream(new ByteArrayInputStream(byteArray));

            // Stops at the first entry named "cmap"; on a match zis is left positioned at the
            // start of that entry's data, ready to deserialize.
            while ((ze = zis.getNextEntry()) != null)
                if (ze.getName().equalsIgnoreCase("cmap")) {
                    cmapInZip = true;
                    break;
                }

            // ze is null only when the scan ran out of entries without a match, and input that is
            // not a zip ends either here or in the catch below; in every such case zis is dropped
            // so the raw bytes are read instead.
            if (ze == null) {
                try {zis.close();} catch (Exception e) {}
                zis = null;
            }
        } catch (Throwable t) {
            zis = null;
        }

        // not a zip with a "cmap" entry: read the raw bytes
        InputStream cmapStream = zis;
        if (cmapStream == null) {
            cmapStream = new ByteArrayInputStream(byteArray);
        }

        ConceptMap cmapObj = null;
        try {
            // First attempt: deserialize straight from whichever stream was chosen, under the same
            // class filter as the other stored reads.
            ObjectInputStream ois = new ObjectInputStream(cmapStream);
            ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);

            try {
                cmapObj = (ConceptMap) ois.readObject();
            } catch (ClassNotFoundException e) {
                System.out.println("IMAGEICON SVUID FIX: ResourceHelper 1");
                // The first stream was partly consumed, so the retry rebuilds one from the
                // buffered bytes, advanced again to the "cmap" entry when the data was zipped,
                // before wrapping it in SerializationErrorFixer.
                if (cmapInZip) {
                    zis = new ZipInputStream(new ByteArrayInputStream(byteArray));
                    while ((ze = zis.getNextEntry()) != null
                            && !ze.getName().equalsIgnoreCase("cmap")) {
                        //intentionally blank
                    }
                    cmapStream = zis;
                } else {
                    cmapStream = new ByteArrayInputStream(byteArray);
                }

                SerializationErrorFixer sef = new SerializationErrorFixer(cmapStream);

                ois = new ObjectInputStream(sef);
                ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);

                cmapObj = (ConceptMap) ois.readObject();
            }

        } catch (IOException e) {
            e.printStackTrace();
            cmapObj = null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            cmapObj = null;
        }
        return cmapObj;
    }

    /**
     * Writes one named part into a resource within a single begin, write and commit sequence,
     * converting the XML payload to a stored object for known part names. Recognized names,
     * matched ignoring case, are cmap, Annotations, DiscussionThreadInfo, presentation,
     * soup_client_part, htmljpeg and htmltext; any other name is stored as the raw stream with
     * MIME type application/xml.
     */
    public static ResourceInfo savePart(ObjectId resourceId, ResourceInfo resinfo, String partname,
                                        InputStream data, boolean returnBinaryMap) throws ResioXcp,
            FactoryConfigurationError, DuplicateElementXcp,
            InvalidParameterXcp, XMLStreamException, UnsupportedEncodingException {
        Object oPart = null;
        String mimeType = "application/xml";
        // The modification time is left alone only when partname is exactly "htmljpeg"; this check
        // is case-sensitive, unlike the matching below, so "HTMLJPEG" is stored as image/jpg but
        // still updates the time.
        boolean updateTimeResModified = !"htmljpeg".equals(partname);

        WriteToken wtkn = WriteManager.beginWritingResource(resourceId,
                resinfo, Boolean.FALSE, updateTimeResModified);

        // Default payload is the untouched input stream; the branches replace it with a decoded
        // object where a converter exists.
        oPart = data;

        if (partname.equalsIgnoreCase("cmap")) {
            //get the associated ConceptMap object from the Xml for this part
            if (returnBinaryMap || _privServer.saveAsXML()){
                System.out.println("ResourceHelper::savePart: " +
                        "passing XML inputstream to WriteInfo");
                mimeType = "application/cmap+xml";
                oPart = data;
            }
            else {
                System.out.println("ResourceHelper::savePart: " +
                        "creating Cmap object from XML");
                mimeType = "x-cmap/x-storable";
                oPart = CXLImporter.getDecodedMap(data);
            }
        } else if (partname.equalsIgnoreCase("Annotations")) {
            Annotations a = AnnotationsXMLHelper.
                    fromXML(XMLHelper.loadXML(data));
            oPart = a;
            mimeType = "x-annotations/x-storable";
        }else if (partname.equalsIgnoreCase("DiscussionThreadInfo")) {
            // should be passed cmap resource id
            oPart = DTLinksPartXMLHelper.
                    fromXML(XMLHelper.loadXML(data), resinfo.getId());
            mimeType = "x-cmap/x-discussionthread";
        }  else if (partname.equalsIgnoreCase("presentation")) {
            oPart = PresentationXMLHelper.fromXML(XMLHelper.loadXML(data));
            mimeType = "x-presentation/x-storable";

        } else if (partname.equalsIgnoreCase("soup_client_part")) {
            oPart = SoupClientXMLHelper.fromXML(XMLHelper.loadXML(data));
            mimeType = "x-soup/x-storable";

        } else if (partname.equalsIgnoreCase("htmljpeg")) {
            // Image and HTML parts keep the raw stream; only their MIME type differs from the
            // default.
            mimeType = "image/jpg";

        } else if (partname.equalsIgnoreCase("htmltext")) {
            mimeType = "text/html";
        }
        WriteManager.writePart(wtkn, partname, mimeType, oPart);
        Hashtable convertedIds = new Hashtable();
        return WriteManager.doneWritingResource(wtkn, convertedIds);
    }

    /**
     * Saves a concept map from XML text plus an optional annotations document inside one write
     * token, so both commit together. The map is stored either as UTF-8 XML bytes or as a decoded
     * ConceptMap, chosen by saveAsXMl or the server's saveAsXML setting, and saveAsXMl is also
     * passed on to beginWritingResource.
     */
    public static ResourceInfo saveCmap(ObjectId id,
                                        ResourceInfo cmapInfo,
                                        String cmapXML, String annotationsXML, boolean saveAsXMl)
            throws ResioXcp, DuplicateElementXcp,
            InvalidParameterXcp, IllegalArgumentException, XMLStreamException,
            FactoryConfigurationError, UnsupportedEncodingException {

        Object obj = null;
        String mime = null;
        if (saveAsXMl || _privServer.saveAsXML()) {
            mime = "application/cmap+xml";
            obj = cmapXML.getBytes("UTF-8");
        } else {
            mime = "x-cmap/x-storable";

            InputStream is = new ByteArrayInputStream(cmapXML.getBytes("UTF-8"));
            obj = CXLImporter.getDecodedMap(is);
        }
        // The resource info always advertises x-cmap/x-storable, even when the cmap part itself is
        // written as application/cmap+xml.
        cmapInfo.setResourceMIMETypeRef(new MIMEType("x-cmap/x-storable"));
        WriteToken wtkn = WriteManager.beginWritingResource(id,
                cmapInfo,Boolean.FALSE,true,saveAsXMl);
        WriteManager.writePart(wtkn, "cmap", mime, obj);

        //now the annotsXML ops
        if (annotationsXML != null) {
            // The annotations are written into the same token as the map, before
            // doneWritingResource, so they become part of the same committed resource.
            OMElement stuff = XMLHelper.loadXML(annotationsXML);
            //if this resource uses this API, the Annotations resource should exists 
            //and we should update it
            Annotations a = null;

            // Only direct children whose local name equals the ANNOTATIONS local part, ignoring
            // case and namespace, are stored, each under the part name "Annotations"; other
            // children are skipped, and several matching children each write that same part name
            // in document order.
            for(Iterator it = stuff.getChildElements(); it.hasNext();){
                String nm =null;
                String mimeType =null;

                // Reset for each child so an earlier match is not written again for a following
                // non-matching element.
                a = null;

                OMElement oe = (OMElement) it.next();
                if(CXLNamespace.ANNOTATIONS.getLocalPart().equalsIgnoreCase(oe.getQName().getLocalPart())) {
                    nm = "Annotations";
                    mimeType = "x-annotations/x-storable";
                    a = AnnotationsXMLHelper.fromXML(oe);
                }
                if(a != null && nm != null){
                    WriteManager.writePart(wtkn, nm, mimeType, a);
                }
            }
        }
        Hashtable convertedIds = new Hashtable();
        return WriteManager.doneWritingResource(wtkn,convertedIds);
    }


	/**
	 * Token-based saving: a caller begins with this method or beginReplacingResourceInFolder, adds
	 * parts with writePart, and finishes with doneSavingResource using the same token.
	 */
	public static WriteToken beginCreatingResourceInFolder(ObjectId folderId,
                                    ResourceInfo resourceInfo, Boolean isPlaceHolderCmap) 
                                            throws ResioXcp {
		return WriteManager.beginWritingResource(folderId, resourceInfo, 
                                                           isPlaceHolderCmap);
	}


	public static WriteToken beginReplacingResourceInFolder(ResourceInfo resourceInfo,
											ObjectId oldResourceId, Boolean isPlaceHolderCmap)throws ResioXcp{
		// Same as the creating variant, except the token is opened through beginReplacingResource
		// for the resource identified by oldResourceId.
		return WriteManager.beginReplacingResource(resourceInfo, 
													oldResourceId, 
													isPlaceHolderCmap);
	}


	/**
	 * Adds one byte-array part to the open token; nothing is committed until doneSavingResource
	 * runs.
	 */
	public static void writePart(WriteToken wtkn, String partName, String mimeType,
											byte[] bytes) throws ResioXcp {
		WriteManager.writePart(wtkn,partName,mimeType,bytes);
	}


	/**
	 * Commits a token opened by the begin methods, then sends a notification, updates folder size
	 * and caches, and logs the write throughput.
	 */
	public static ResourceInfo doneSavingResource(WriteToken wtkn, Hashtable convertedIds,
                                                  Hashtable extraInfo) 
                                                  throws ResioXcp {
        String meth = "ResourceHelper::doneSavingResource: ";
        String requester = SharedInfo.getRequester();
        ResourceService.log(meth, requester);
        boolean newResourceReplacesOldResource = false;
		// Was the resource file there already?  Need to determine this prior
		// to passing the wtkn to doneWritingResource.
		if (ResourceService.resourceFileExists(wtkn))
			newResourceReplacesOldResource = true;
		ResourceInfo resourceInfo = WriteManager.doneWritingResource(wtkn, 
                                                               convertedIds);
		// The committed resource's id and its parent folder, looked up after the commit, drive the
		// rest of the method.
		ObjectId oldResourceId = resourceInfo.getResourceId();
		ObjectId folderId = ProjectManager.getParentId(oldResourceId);
		// A notification is sent only when extraInfo is given: modified if the resource file
		// existed before the commit, added otherwise.
		if (extraInfo != null) {
			if (newResourceReplacesOldResource)
                _privServer.notifyServiceResourceModified(folderId, oldResourceId, 
                                           extraInfo);
			else 
                _privServer.notifyServiceResourceAdded(folderId, oldResourceId,
                                                   extraInfo);
		}
        // If we just cached the resource, don't compute its size, because 
        // that would require reading the file!
        if (IOUtils.isURL(oldResourceId) == false) {
            // The size check below reads the folder info after determineFolderSize has run on it.
            _privServer.determineFolderSize(_privServer.getResourceInfo(folderId));
            ProjectManager.markFolderForRecache(folderId, "Resource::doneWritingResource: ");
            if (folderId.equals(_privServer.getRootFolderId()) == false) {
                long folderSize = _privServer.getResourceInfo(folderId).getResourceSize();
                // A size of exactly 1 is taken to mean this write made a non-root folder
                // non-empty, so that folder's parent is also marked for recache; failures there
                // are printed and do not fail the save.
                if (folderSize == 1) {
                    String msg = "Resource::doneWritingResource: "+
                           "Marked a folder for recaching, because we "+
                           "added the first resource to a child folder "+
                           "of the root and that child folder is now "+
                           "non-empty.";
                    ObjectId grandParentId = null;
                    try {
                        grandParentId = ProjectManager.getParentId(folderId);
                        ProjectManager.markFolderForRecache(grandParentId, "Resource::doneWritingResource: ");
                        ResourceService.log(msg, requester);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        String resourceRelPathname = ProjectManager.getPathname(oldResourceId);
        long writeTime = SharedInfo.getWriteTime();
        int numBytesWritten = SharedInfo.getNumBytesWritten();
        String msg = null;
        // writeTime is in milliseconds, so bytes divided by ms gives bytes per millisecond,
        // reported as KBytes/sec since 1 byte/ms is 1000 bytes/s; for example 250000 bytes in 100
        // ms gives 2500. The guard avoids dividing by zero when writeTime is 0.
        if (writeTime > 0) {
            long KBperSec = numBytesWritten / writeTime;
            msg = "Saved " + resourceRelPathname + " ("+
                                   numBytesWritten+" bytes in "+writeTime+ 
                                   " ms. -- " + KBperSec + "KBytes/sec)";
        }
        else {
            msg = "Saved " + resourceRelPathname + " ("+
                                   numBytesWritten+" bytes in "+writeTime+ 
                                   " ms.)";
        }
        ResourceService.log(meth+msg, requester);
		return resourceInfo;
	}


   /**
    * The public folder-creation overloads differ only in how the owner is identified, by userId
    * and password or by an LDAP userDN; all funnel into the seven-argument private method.
    */
   public static ResourceInfo createFolderWithName(String folderName, 
                                     ObjectId parentId, String requester,
                                     String userId, String password) 
                                     throws ResioXcp {
      return createFolderWithName(folderName, parentId, requester, null, 
                                  userId, password);
   }
   
   /**
    * The AndId variants pass agentFolderId through so the new folder gets that id instead of a
    * generated one.
    */
   public static ResourceInfo createFolderWithNameAndId(String folderName, 
           ObjectId parentId, String requester,
           String userId, String password, String agentFolderId) 
           throws ResioXcp {
		return createFolderWithName(folderName, parentId, requester, null, 
	                                  userId, password, agentFolderId);
	}
   
   
   public static ResourceInfo createFolderWithName(String folderName, 
                                     ObjectId parentId, String requester,
                                     String userDN) 
                                     throws ResioXcp {
      return createFolderWithName(folderName, parentId, requester, userDN, 
                                  null, null);
   }

   public static ResourceInfo createFolderWithNameAndId(String folderName, 
                                     ObjectId parentId, String requester,
                                     String userDN, String agentFolderId) 
                                     throws ResioXcp {
      return createFolderWithName(folderName, parentId, requester, userDN, 
                                  null, null, agentFolderId);
   }
   
   private static ResourceInfo createFolderWithName(String folderName, 
                                     ObjectId parentId, String requester, 
                                     String userDN, String userId, 
									 String password) 
                                     throws ResioXcp {
		return createFolderWithName(folderName, parentId, requester, userDN, 
                                  userId, password, 
                                  null);
   }
   
   /**
    * Builds a folder ResourceInfo with MIME type x-nlk-project/x-binary, the major type other
    * methods here test to recognise folders, naming the requester as owner and creator, then
    * delegates to createFolder with no explicit ACL so one is derived from the parent and the
    * owner identity.
    */
   private static ResourceInfo createFolderWithName(String folderName, 
           ObjectId parentId, String requester, 
           String userDN, String userId, 
			 String password , String agentFolderObjectId) 
           throws ResioXcp {
		ResourceInfo resourceInfo=null;
		try {
			resourceInfo = new ResourceInfo(folderName,
					"No description", 
					requester,
					requester,
					new MIMEType("x-nlk-project/x-binary"));
			
			// allow setting the folder id to a desired value
			if (agentFolderObjectId != null && !agentFolderObjectId.isEmpty() ){
				try {
					resourceInfo.setNewResourceId(new ObjectId(agentFolderObjectId));
				}
				catch (Exception e) {
					//bad conversion
					e.printStackTrace();
				}				
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}

		return createFolder(userId, password, userDN, parentId, resourceInfo, null, null);
   }

   
   /**
    * Public createFolder forms: one identifies the owner by account and password, the other by
    * LDAP DN, and each passes null for the other identity.
    */
   public static ResourceInfo createFolder(String account, String password,
                                  ObjectId parentObjectId, 
                                  ResourceInfo resInfo, 
                                  ProjectAclInfo projectInfo,
											Hashtable extraInfo)
                                  throws ResioXcp {
      return createFolder(account, password, null, parentObjectId, resInfo, 
                          projectInfo, extraInfo);
   }
   
   
   public static ResourceInfo createFolder(String userDN, 
                                  ObjectId parentObjectId, 
                                  ResourceInfo resInfo, 
                                  ProjectAclInfo projectInfo,
											Hashtable extraInfo)
                                  throws ResioXcp {
      return createFolder(null, null, userDN, parentObjectId, resInfo, 
                          projectInfo, extraInfo);
   }
   

   /**
    * Creates a folder under parentObjectId and maintains sizes and caches. When projectInfo is
    * null an ACL is derived: the parent's default ACL is taken and its "dummy_owner" placeholder,
    * if present, is replaced by the resolved owner while keeping that placeholder's permissions. A
    * non-null projectInfo skips all owner resolution and is used as given.
    */
   private static ResourceInfo createFolder(String account, 
                                            String password,
                                            String userDN, 
                                            ObjectId parentObjectId, 
                                            ResourceInfo resInfo, 
                                            ProjectAclInfo projectInfo,
											Hashtable extraInfo)
                                            throws ResioXcp {
      String requester = SharedInfo.getRequester();
      if (projectInfo == null) {
         Principal fdo = null;
         // Owner resolution order: a non-empty userDN requires LDAP mode and is looked up with
         // guest credentials; otherwise an account is tried against LDAP first and then as a local
         // account; with neither and no ACL the call fails with code 101.
         if (userDN != null && userDN.length() > 0) {
            if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP) == false) {
                throw new ResioXcp(100, "LDAP authentication mode is not enabled, userDN parameter is not supported");
			}
            fdo = Authentication.getPrincipalByDN(userDN, "guest", "guest");
         }
         else if (account != null) {
            // If the folder's owner has an account on the LDAP server
            // (and it is a valid account),
            //  it will be his LDAP account name.
            if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) {
                try {
                    fdo = Authentication.authenticateUser(account, password);
                } catch (ResioXcp x) {
                    // Permission-denied LDAP failures are silent and other LDAP errors are
                    // printed; either way fdo stays null and the local account path below is
                    // tried.
                    if (x.getCode() != NewCmapACLManager.PERMISSION_DENIED) {
                        System.out.println("createFolder: problem authenticating user " + account + " with LDAP, will continue to try normal perms (if supported)");
                        x.printStackTrace();
                    }
                }
            }
            //Otherwise, it will be his account name on this local server
            if ((fdo == null) && (Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD) == false)) {
                throw new ResioXcp(100, "Standard authentication mode is not enabled, userId/password parameters are not supported");
            }
         }
         else {
             throw new ResioXcp(101, "Must specify at least one of: userId/password, userDN, or projectAclInfo");
         }
         // If the default ACL has no dummy_owner entry, no owner entry is added at all; otherwise
         // the placeholder becomes the LDAP principal when one was found, or the raw account and
         // password when it was not.
         projectInfo = _privServer.getDefaultProjectAclInfo(parentObjectId);
			Vector permissionsForEntry = projectInfo.getPermissionsForEntry("dummy_owner");
			if (permissionsForEntry != null) {
				if (fdo != null) {
					projectInfo.removeEntry("dummy_owner");
					projectInfo.addEntry(fdo, permissionsForEntry);
				}
				else projectInfo.replaceEntry("dummy_owner", account, password);
			}
      }

      ResourceInfo ri = _privServer.createFolder(parentObjectId, resInfo, projectInfo);

		// Only a non-null "logical.operation.info" value in extraInfo triggers the added
		// notification; an extraInfo without it sends nothing.
		if (extraInfo != null) {
			Object referenceObj = extraInfo.get("logical.operation.info"); 
			if (referenceObj != null) {
				_privServer.notifyServiceResourceAdded(parentObjectId, ri.getResourceId(), 
						extraInfo);
			}
		}

        ResourceInfo parentResInfo = _privServer.getResourceInfo(parentObjectId);
        _privServer.determineFolderSize(parentResInfo);
        ProjectManager.markFolderForRecache(parentObjectId, "Resource::createFolder: ");
        //if we just added the first resource to a
        //child folder of the root, that folder now has
        //one resource, so we need to recache the
        //grandparent folder so a "+" or "-" box appears
        //by the folder in the tree
        if (parentObjectId.equals(_privServer.getRootFolderId()) == false) {
            long folderSize = _privServer.getResourceInfo(parentObjectId).getResourceSize();
            if (folderSize == 1) {
                String msg = "Resource::createFolder: "+
                       "Marked a folder for recaching, because we "+
                       "added the first resource to a child folder "+
                       "of the root, and the folder is now non-empty.";
                ObjectId grandParentId = null;
                try {
                    grandParentId = ProjectManager.getParentId(parentObjectId);
                    ProjectManager.markFolderForRecache(grandParentId, "Resource::createFolder: ");
                    ResourceService.log(msg, requester);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
      return ri;
   }

   // Determines which cloud agent folder a new user folder goes into.
   // Returns the "most recent" numbered subfolder of the cloud folder, unless
   // that folder is full, in which case it creates a new folder named with
   // the next number and returns its id.
   private static ObjectId _cloudSubfolderId = null;
   /**
    * Monitor for the cached id; as a string constant it is the interned literal instance shared by
    * every caller.
    */
   private static final String _cloudSubfolderIdSync = "cloudSubfolderIdSync"; 
   /**
    * A subfolder counts as full once its size reaches this value; the next request then creates
    * the next numbered folder.
    */
   public final static int MAX_CLOUD_SUBFOLDER_SIZE = 1000;
	
   public static ObjectId getCloudSubfolderForNewAccounts(ObjectId cloudFolderID, 	
   								Hashtable extraInfo) throws ResioXcp {
	   // The whole check-then-create sequence runs under one lock, so two concurrent callers
	   // cannot both create the next numbered folder.
	   synchronized (_cloudSubfolderIdSync) {
         	// The first time through, set _cloudSubfolderId.
            if (_cloudSubfolderId == null) {
               // First call only: collect child folders by name, then walk "1", "2", ... while
               // each name exists, keeping the last one found. Example: children named 1, 2 and 4
               // select folder 2 because the walk stops at the missing 3; with no folder named 1
               // the cache stays null. Duplicate names keep whichever was put last.
               Enumeration en = ProjectManager.getProject(cloudFolderID).getResourceInfoRefs();
      		   HashMap<String,ObjectId> rr = new HashMap<String,ObjectId>();

      		   while(en.hasMoreElements()) {
      			   ResourceInfo ri = (ResourceInfo)en.nextElement();
      			   if (ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project"))
      				  rr.put(ri.getResourceName(), ri.getResourceId());
      		   }
             
    		   for(int j = 1; rr.containsKey(""+j); j++) {
    			   _cloudSubfolderId = rr.get(""+j);
               
    		   } 
	        }
          
         //Look to see if the latest folder we stored is full or not
         if ((_cloudSubfolderId != null) && (ProjectManager.getProject(_cloudSubfolderId).getSize() < MAX_CLOUD_SUBFOLDER_SIZE) )
             return _cloudSubfolderId;
    	   else {
            //it is full (or there is none yet), so create the folder whose name
            //is the next number after the current folder's name
            String _cloudSubfolderIdName = null;
            // The next name is the current folder's name plus one, so "7" becomes "8", starting at
            // "1" when nothing is cached; the current folder's name has to parse as an integer.
            if (_cloudSubfolderId == null)
               _cloudSubfolderIdName = "1";
            else 
               _cloudSubfolderIdName = String.valueOf(Integer.valueOf(ProjectManager.getProject(_cloudSubfolderId).getResourceInfoRef().getResourceName())+1);
            
            // The new folder is created with the LDAP root folder account as the owner identity
            // and no explicit ACL, so createFolder derives its ACL from the cloud folder's
            // defaults; the cache then points at the new folder.
            ResourceInfo ri = new ResourceInfo(_cloudSubfolderIdName, "", "", "",
               new MIMEType("x-nlk-project", "x-binary"));
			   _cloudSubfolderId = ResourceHelper.createFolder(	_privServer.getLdapRootFolderAccount()
																			, _privServer.getLdapRootFolderPassword()
																			, cloudFolderID, ri, null,extraInfo).
																			getResourceId();
   		}
	return _cloudSubfolderId; // under the lock: another thread may set it once the lock is free
   }
   }   
	
	
   /**
    * Creates the home folder for an LDAP user inside a numbered cloud subfolder, with a folder id
    * built from the user's DN. Checks run in order: home folders directory configured (113), LDAP
    * directory initialised (60), user lookup (56), admin authentication (56) and no resource
    * already holding the DN id (26). The ACL does not inherit and grants the user owner
    * permissions, the admin "admin", and guest any configured guest permissions.
    */
   public static ResourceInfo createCloudFolder( String dnName, Vector priv, Hashtable extraInfo) throws ResioXcp {
			// Verify that the home folders root directory is configured
			// and exists in the server root.
			ObjectId homeFoldersRootDirecotryId = _privServer.getHomeFoldersDirectoryFolderId();
			if (homeFoldersRootDirecotryId == null) {
				throw new ResioXcp(113,"");
			}
			Principal pp = null;
			if (Authentication._ud != null) {
				try {
					// This will find the principal of the user account.
					pp = Authentication._ud.
					getPrincipalByDN(dnName,
							Authentication._ldapUserDirectoryAuthId,
							Authentication._ldapUserDirectoryAuthPwd);
				} catch (Exception e) {
					throw new ResioXcp(56,e,"lookup failed for "+dnName);
				}
			}else{
				throw new ResioXcp(60,"LDAP directory not initialized");
			}
			
		ObjectId pid = ResourceHelper.getCloudSubfolderForNewAccounts(homeFoldersRootDirecotryId, extraInfo);
		ProjectAclInfo projAclInfo = new ProjectAclInfo();
		projAclInfo.setInherit(false);
		projAclInfo.addEntry(pp, _privServer.getHomeFoldersOwnerPermissions());
		// Add the admin person to the ACL
		Vector<String> adminpriv;
		adminpriv= new Vector<String>();
		adminpriv.add("admin");
		// Try to get the admin user and password from the config file.
		String adminUser = _privServer.getHomeFoldersAdminUser();
		String adminPass = _privServer.getHomeFoldersAdminPassword();
		// Blank or missing admin settings fall back to the LDAP root folder account; the
		// configured pair is used only when both user and password are non-blank.
		if (adminUser == null || adminUser.trim().length() == 0
				|| adminPass == null || adminPass.trim().length() == 0) {
			// Not configured, so try to use LDAP root folder account and password
			System.err.println("home.folders.admin.user or home.folders.admin.password is not specified, using ldap.root.folder.accout as home folder admin");
			adminUser = _privServer.getLdapRootFolderAccount();
			adminPass = _privServer.getLdapRootFolderPassword();
		}
		// Create the admin entry.
		try {
			Principal adminPrincipal = Authentication.authenticateUser(adminUser, adminPass);
			projAclInfo.addEntry(adminPrincipal, adminpriv);
		} catch (Exception e1) {
			throw new ResioXcp(56,e1,"authentication failed for "+adminUser);
		}
		// Add the guest account to acl
		Vector guestPerm = _privServer.getHomeFolderGuestPermissions();
		if (guestPerm != null && (! guestPerm.isEmpty() )) {
			// Guest is added by name and password only when guest permissions are configured and
			// the list is non-empty.
			projAclInfo.addEntry("guest", "guest",guestPerm);
		}
		ObjectId figId = new ObjectId(dnName);
		//now we set the name, up until the comma, without the leading "uid="
		String simpleName = dnName;
		// Example: "uid=jdoe,ou=people" gives "jdoe". A DN without the uid= prefix, or without a
		// comma after it, keeps the whole DN as the folder name.
		if (simpleName.startsWith("uid=")) {
			int ccommaIdx = simpleName.indexOf(",");
			if (ccommaIdx > 0) 
				simpleName = simpleName.substring("uid=".length(),ccommaIdx);
		}
		try {
			// Existence check on the DN id: a found resource raises code 26, which the catch
			// rethrows because its code is not 39; a lookup failing with code 39 lets creation
			// continue, and any other lookup error propagates.
			ResourceInfo checker = _privServer.getResourceInfo(figId);
			if (checker != null)
				throw new ResioXcp(26,figId.toString());
		}
		catch (ResioXcp xcp) {
			if (xcp.getCode() != 39) {
				throw xcp;
			}
		}
		// The user principal is cast to LDAPPrincipal; its full name becomes both owner and
		// creator of the folder info.
		String userFullName = ((LDAPPrincipal)pp).getFullName();
		
		MIMEType mt = new MIMEType("x-nlk-project","x-binary");
		ResourceInfo fIdResourceInfo = new ResourceInfo(simpleName, "", userFullName, userFullName, mt);
		fIdResourceInfo.setNewResourceId(figId);
		
		// Passing the prepared ACL makes createFolder skip owner resolution and use it unchanged.
		return createFolder(	null, 
				null, 
				null,
				pid,
				fIdResourceInfo,
				projAclInfo,
				extraInfo);
	}
	
	//this is for creating the user's home folder; if overwriteHomeFolder
	//is true it allows an existing folder to be replaced
   public static ResourceInfo createHomeFolder(String callerId, String callerPassword,
                                                Vector callerPriv,
                                                ResourceInfo homeFolderResourceInfo, 
                                                ProjectAclInfo projectInfo,
                                                String resIdOfUsersCredential, 
                                                String overwriteHomeFolder,
                                                Hashtable extraInfo)
                                                throws ResioXcp {
      // Ensures the home folder named in homeFolderResourceInfo exists under the home folders
      // directory with the id given by resIdOfUsersCredential. Four cases follow from whether a
      // resource already holds that id and whether a folder with that name exists; whenever
      // another resource holds the id it is first moved to a fresh id.
      String meth = "RS::createDefaultUserHomeFolder: ";
      // Verify that the home folders root directory is configured
      // and exists in the server root.
      ObjectId homeFoldersRootDirecotryId = _privServer.getHomeFoldersDirectoryFolderId();
      ObjectId targetFolderId = null;
      ResourceInfo targetFolderResourceInfo = null;
      // Without an explicit ACL, a non-inheriting one is built: caller with owner permissions, the
      // configured admin with "admin", and guest whenever guest permissions are configured, even
      // as an empty list, unlike createCloudFolder.
      if (projectInfo == null) {
            projectInfo = new ProjectAclInfo();
            projectInfo.setInherit(false);
            
            projectInfo.addEntry(callerId,
                                 callerPassword,
                                 _privServer.getHomeFoldersOwnerPermissions());
            Vector priv = new Vector();
            priv.add("admin");
            // Try to add the administrator.
            projectInfo.addEntry(_privServer.getHomeFoldersAdminUser(),
                                 _privServer.getHomeFoldersAdminPassword(),
                                 priv);
        // Add the user guest representation to guest folders.
        Vector guestVector = _privServer.getHomeFolderGuestPermissions();
        if (guestVector != null) {
           projectInfo.addEntry("guest", "guest", guestVector);
        }
      }
      // If we didn't receive a userHomeFolderCredential, fail the request.
      if (resIdOfUsersCredential == null) {
         System.out.println(meth+"credential == null");
         throw new ResioXcp(101, meth+"credential == null");
      }
      ObjectId credentialId = new ObjectId(resIdOfUsersCredential);
      // Boolean.valueOf yields true only for "true" in any letter case; null or any other text
      // means false, so replacement must be asked for explicitly.
      boolean overwrite = Boolean.valueOf(overwriteHomeFolder).booleanValue();
      boolean targetFolderIdExists = false;
      boolean credentialExists = false;
      // The home folders directory must itself be a folder, otherwise code 113.
      if (!_privServer.getResourceInfo(homeFoldersRootDirecotryId).getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
         throw new ResioXcp(113, "");
      }
      Enumeration en = ProjectManager.getProject(homeFoldersRootDirecotryId).getResourceInfoRefs();
      // Get the objects for the search
      while (en.hasMoreElements()) {
         ResourceInfo ri = (ResourceInfo)en.nextElement();
         if (ri.getResourceName().equals(homeFolderResourceInfo.getResourceName())
               && ri.getResourceMIMETypeRef().getMajorType().equals("x-nlk-project")) {
            targetFolderIdExists = true;
            targetFolderResourceInfo = ri;
            targetFolderId = targetFolderResourceInfo.getResourceId();
            break;
         }
      }
       // Does a resource with the credential id already exist?
       try {
          // Any exception from this lookup, not only a not-found error, is read as the id being
          // free.
          _privServer.getResourceInfo(credentialId);
          credentialExists = true;
       }
       catch (Exception ex) {
       }
       if ( credentialExists && targetFolderIdExists) {
          System.out.println(meth+"Case 1: credential "+resIdOfUsersCredential+
                             " exists && targetFolder " + 
                             targetFolderResourceInfo.getResourceName()+" exists.");

          // The folder already has the credential id, so only read access to the home folders
          // directory is checked before returning it.
          if (credentialId.equals(targetFolderId)) {
             NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
													 "read", 
													 homeFoldersRootDirecotryId);
             System.out.println(meth+"Returning successfully.");
             return targetFolderResourceInfo;
          }
          // The guest folder exists, but does not have the hard-coded id
          // it should have. Replace the guest folder with a new guest folder.
          // If user hasn't asked to replace the guest folder (default).
          else if (overwrite == false) {
				throw new ResioXcp(117,
						credentialId.toString());
          }
          // Replacement needs modify rights on both the resource holding the id and the target
          // folder.
          NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
									   "add_modify_delete_resources",
									   credentialId);
          NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
									   "add_modify_delete_resources",
									   targetFolderId);
          ResourceInfo targetFolderResourceInfo2 = null;
          try {
             targetFolderResourceInfo2 = (ResourceInfo) targetFolderResourceInfo.clone();
          }
          catch (Exception ex) {
             ex.printStackTrace();
          }
                 
          ObjectId newCloneId = new ObjectId();

          //Move credential
          try {
             // Order matters: the resource holding the credential id is moved to a fresh id first,
             // freeing that id, and only then is the folder renamed onto it; failures are printed
             // and rethrown.
             ProjectManager.replaceResourceId(credentialId, newCloneId);
          } catch (Exception ex) {
             ex.printStackTrace();
             throw ex;
          }
		  _privServer.getResourceInfo(newCloneId);
          //Move folder with new id
          try {
             ProjectManager.replaceResourceId(targetFolderId, credentialId);
          } catch (Exception ex) {
             ex.printStackTrace();
             throw ex;
          }
                 
          ResourceInfo homeFoldersRRI = _privServer.getResourceInfo(credentialId);
          System.out.println(meth+"Returning successfully.");
          return homeFoldersRRI;
       }
       // A resource with the credential id exists, but no home folder
       // with the requested name does.
       else if (credentialExists && (! targetFolderIdExists)) {
          System.out.println(meth + "Case 2: credential " + resIdOfUsersCredential +
                  " exists but targetFolder doesn't exist.");
          // Case 2 also requires overwrite, since the resource holding the id will be moved away;
          // a new folder is then created directly with the credential id through
          // ResourceService.createFolder, which receives the caller's credentials and privileges.
          if (overwrite == false) {
             throw new ResioXcp(117, credentialId.toString());
          }
          NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
									   "add_modify_delete_resources",
									   credentialId);
          NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
									   "add_modify_delete_resources",
									   homeFoldersRootDirecotryId);
          ObjectId newCloneId = new ObjectId();
          //Move credential
          try {
             ProjectManager.replaceResourceId(credentialId, newCloneId);
          } catch (Exception ex) {
             ex.printStackTrace();
             throw ex;
          }
          _privServer.getResourceInfo(newCloneId);
          homeFolderResourceInfo.setNewResourceId(credentialId);
          ResourceInfo ret = ResourceService.createFolder(callerPriv, callerId,
                          callerPassword, homeFoldersRootDirecotryId,
                          homeFolderResourceInfo, projectInfo, extraInfo);
          System.out.println(meth + "Returning successfully.");
          return ret;
       }
       // The guest folder does not exist, but a guest folder named
       // guest already exists.
       // Under correct system operation, this case should never occur.
       else if ( (! credentialExists) && targetFolderIdExists) {
           System.out.println(meth + "Case 3: credential " + resIdOfUsersCredential +
                   " does not exist but targetFolder " +
                   targetFolderResourceInfo.getResourceName() + " exists.");

           // Case 3 does not consult overwrite: the id is free, so the existing folder is given
           // the credential id after a modify check on that folder.
           NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
									   "add_modify_delete_resources",
									   targetFolderId);
				ResourceInfo targetFolderResourceInfo2 = null;
				try {
					targetFolderResourceInfo2 = (ResourceInfo)
															targetFolderResourceInfo.clone();

				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				try
				{
					ProjectManager.replaceResourceId(targetFolderId, credentialId);
					} catch (Exception ioe)
				{
					ioe.printStackTrace();
					throw ioe;
					}
               return _privServer.getResourceInfo(credentialId);
        }
        // Neither guest folder nor credential exists.
        else if ((! credentialExists) && (! targetFolderIdExists)) {
            System.out.println(meth + "Case 4: credential " + resIdOfUsersCredential +
                    " does not exist and targetFolder does not exist.");
            // Check for add rights, as the owner may have been removed
            // and we are adding a new owner.
            NewCmapACLManager.checkPermission(ResourceService.addToAccountsPasswordsList(callerId,callerPassword, callerPriv),
							"add_modify_delete_resources",
							homeFoldersRootDirecotryId);
            System.out.println(meth + "calling resourceInfo.setNewResourceId(credentialId == "
                    + credentialId + ")");
            // Case 4 creates the folder fresh with the credential id, after checking modify rights
            // on the home folders directory.
            homeFolderResourceInfo.setNewResourceId(credentialId);
            
            ResourceInfo ret = ResourceService.createFolder(callerPriv, callerId,
                            callerPassword, homeFoldersRootDirecotryId,
                            homeFolderResourceInfo, projectInfo, extraInfo);
            System.out.println(meth + "Returning successfully.");
            return ret;
        }// end of Case 4: Neither guest folder nor credential exists
        System.out.println(meth + "ERROR: Returning null.");
        return null;
    }

   /**
    * Returns the cmap part of resId as a ConceptMap by requesting its x-serializable form from the
    * part reader; an IOException becomes ResioXcp code 38.
    */
   public static ConceptMap getCmap(ObjectId resId) throws ResioXcp {
      ResourceReader rr = _privServer.getResourcePartReader(null, resId, "cmap", true, null, "x-serializable");
      try {
         return (ConceptMap)rr.readResource();
      }
      catch (IOException ioe) {ioe.printStackTrace();
         throw new ResioXcp(38, ioe);
      }
   }
   

/**
 * Both stream getters request the xml form; this one is fixed to the cmap part, the next takes any
 * part name.
 */
public static InputStream getResourceInputStream(ObjectId rId) throws ResioXcp,IOException {
	return _privServer.getResourcePartReader(null, rId, "cmap", true, null, "xml").getInputStream();
}

public static InputStream getResourcePartInputStream(ObjectId rId, String partName) throws ResioXcp,IOException {
	return _privServer.getResourcePartReader(null, rId, partName, true, null, "xml").getInputStream();
}



   public static ResourceInfo getResourceInfo(ObjectId id) throws ResioXcp {
      return _privServer.getResourceInfo(id);
   }


   /**
    * Removes a folder or a single resource, notifies when extraInfo is given, then recomputes the
    * parent's size and recaches it. otherId and flag are passed to deleteResourceFromFolder and
    * are used only for non-folders.
    */
   public static void deleteResource(ObjectId folderId, ObjectId resourceId, boolean isFolder,
                                     Hashtable extraInfo, ObjectId otherId, boolean flag) 
                                     throws ResioXcp {
       String meth = "ResourceHelper::deleteResource: ";
       String requester = SharedInfo.getRequester();
       if (isFolder) {
			  _privServer.deleteFolder(resourceId);
	   } else _privServer.deleteResourceFromFolder(folderId, resourceId, otherId, flag);
	   if (extraInfo != null) {
		   _privServer.notifyServiceResourceDeleted(folderId, resourceId, isFolder, extraInfo);
	   }
      ResourceInfo parentResInfo = _privServer.getResourceInfo(folderId);
      _privServer.determineFolderSize(parentResInfo);
      ProjectManager.markFolderForRecache(folderId, meth);
      //if we just deleted the last resource from a
      //child folder of the root, that folder now has
      //zero resources, so we need to recache the
      //grandparent folder so the "+" or "-" box is
      //removed from by the folder in the tree
      if (folderId.equals(_privServer.getRootFolderId()) == false) {
         // The size is read from the same info object passed to determineFolderSize; a non-root
         // parent left with 0 items also has its own parent recached, and failures there are
         // printed while the delete stands.
         long folderSize = parentResInfo.getResourceSize();
         if (folderSize == 0) {
            ObjectId grandParentId = null;
            String msg = meth + "Marked folder " + 
                   folderId+" for recaching, because we"+
                   " deleted the last resource from a child folder of" +
                   " the root and that child folder is now empty.";
            try {
               grandParentId = ProjectManager.getParentId(folderId);
               ProjectManager.markFolderForRecache(grandParentId, meth);
               ResourceService.log(msg, requester);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
	}


   /**
    * Applies the new info and notifies with both versions. The recache mark is placed on
    * resourceId itself rather than on a parent folder, and no folder size is recomputed.
    */
   public static void setResourceInfo(ObjectId resourceId, ObjectId newInfoPath, 
                      ResourceInfo oldInfo, ResourceInfo newInfo, 
                      Hashtable extraInfo, ObjectId destinationFolderId) throws ResioXcp {
      _privServer.setResourceInfo(resourceId, newInfoPath, newInfo, destinationFolderId);
      ProjectManager.markFolderForRecache(resourceId, "ResourceHelper::setResourceInfo: ");
      if (extraInfo != null)
      	{
		  // The old and new info are put into the caller's extraInfo table before notifying, so
		  // that table is modified in place.
		  extraInfo.put("src.resource.info", oldInfo);
		  extraInfo.put("dst.resource.info", newInfo);
		  _privServer.notifyServiceResourceInfoChanged(resourceId, newInfoPath, extraInfo);
      	}


   }


	/**
	 * Moves a resource into another folder, possibly replacing a resource there, then notifies,
	 * recomputes both folder sizes and recaches both folders. The returned info is the one
	 * produced by copyOrMoveResource.
	 */
	public static ResourceInfo moveResource(ObjectId resourceId, 
											ObjectId newFolderObjectId,
											boolean opass) 
                                            throws ResioXcp {
      String requester = SharedInfo.getRequester();
      String meth = "ResourceHelper::moveResource: ";
      boolean destinationWasDeleted = false;
      Hashtable extraInfo = new Hashtable();
      ObjectId destinationId = null;
      ResourceInfo sharedResourceInfo2 = null;
      //Get resource, find what id it has in the new folder;
      //if a resource file with that id already exists there, it gets
      //replaced, and the hub is notified of the deletion.
      try {
         // The info is cloned before being handed on; if cloning is unsupported, the object from
         // PrivServer is used instead.
         sharedResourceInfo2 = (ResourceInfo) _privServer.getResourceInfo(null,resourceId).clone();
      } catch (CloneNotSupportedException e) { e.printStackTrace();
         sharedResourceInfo2 = _privServer.getResourceInfo(null,resourceId); }
      //Check for conflict
      destinationId = _privServer.findConflictingResourceId(newFolderObjectId,sharedResourceInfo2);
      // A conflicting id in the destination whose file exists turns the move into a replacement,
      // reported below as a replace plus a delete instead of a move.
      if (destinationId != null) {
         //use the existing file id
         if (ProjectManager.resourceFileExists(destinationId))
            destinationWasDeleted = true;
      }
      //get id of the being-moved-resource's parent folder, so
      //we can later notify the hub that resource has been deleted from this
      //folder
      ObjectId oldResourceParentId = null;
      // The source parent is read before the move and is used afterwards for notification and size
      // updates.
      oldResourceParentId = ProjectManager.getParentIdNoXcp(resourceId);
      sharedResourceInfo2 = _privServer.copyOrMoveResource(resourceId, 
											 newFolderObjectId, 
                                                           sharedResourceInfo2,destinationId,opass,false);
      if (destinationWasDeleted) {
         // Replacement path: the destination is notified first with an empty table, then the
         // origin is reported as a deletion whose extraInfo carries a "move" LogicalOperationInfo
         // pointing at the new reference built from destinationId.
         _privServer.notifyServiceResourceReplaced(newFolderObjectId, 
                                                   destinationId, 
                                                   extraInfo);
         ResourceReference newRef = new ResourceReference(_privServer.getServerId(),newFolderObjectId, destinationId);
         extraInfo.put("logical.operation.info", new LogicalOperationInfo("move", "local", null, newRef));
         _privServer.notifyServiceResourceDeleted(oldResourceParentId, resourceId, extraInfo);
      }
      else  {
		  _privServer.notifyServiceResourceMoved(oldResourceParentId, 
                                                 newFolderObjectId, 
                                                 resourceId, 
                                                 extraInfo);
      }
      _privServer.determineFolderSize(_privServer.getResourceInfo(oldResourceParentId));
      _privServer.determineFolderSize(_privServer.getResourceInfo(newFolderObjectId));
      System.out.println(meth + "srcFolderSize now " + _privServer.getResourceInfo(oldResourceParentId).getResourceSize());
      System.out.println(meth + "dstFolderSize now " + _privServer.getResourceInfo(newFolderObjectId).getResourceSize());
      ProjectManager.markFolderForRecache(oldResourceParentId, meth);
      ProjectManager.markFolderForRecache(newFolderObjectId, meth);
      //if we just emptied a child folder of the root, or added
      //the first resource to one, we need to recache the
      //grandparent folder so the "+" or "-" box is updated
      //by that folder in the tree
      if ( ResourceService.isChildOfRoot(oldResourceParentId) ||
           ResourceService.isChildOfRoot(newFolderObjectId) ){
         // When either folder is a child of the root and the source now holds 0 items or the
         // destination exactly 1, the source's parent is always marked for recache; the
         // destination's parent is marked only in the size-1 case. Both sizes are read after the
         // recomputation above.
         ResourceInfo oldResourceParentInfo = 
         _privServer.getResourceInfo(oldResourceParentId);
         ResourceInfo newFolderObjectInfo = 
         _privServer.getResourceInfo(newFolderObjectId);
         if (oldResourceParentInfo.getResourceSize() == 0 ||
            newFolderObjectInfo.getResourceSize() == 1 ) {
            ObjectId grandParentId = null;
            String msg = meth + "Marked a folder for"+
                   " recaching, because we deleted the last resource"+
                   " from a child folder of the root, and that child"+
                   " folder is now empty.";
            try {
               grandParentId = ProjectManager.getParentId(oldResourceParentId);
               ProjectManager.markFolderForRecache(grandParentId, meth);
               if (oldResourceParentInfo.getResourceSize() == 0)
                  ResourceService.log(msg, requester);
               msg = meth + "Marked a folder for"+
                      " recaching, because we added the first resource to a"+
                      " child folder of the root, and that child folder is"+
                      " now non-empty.";
               if (newFolderObjectInfo.getResourceSize() == 1) {
                  ProjectManager.markFolderForRecache(ProjectManager.getParentId(newFolderObjectId), meth);
                  ResourceService.log(msg, requester);
               }
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return sharedResourceInfo2;
	}


	/**
	 * Copies a resource into a folder under a new name and a fresh id, then notifies added or
	 * replaced, and updates size and caches only for the destination, since the source is
	 * unchanged.
	 */
	public static ResourceInfo copyResource(ObjectId resourceId, 
											ObjectId newFolderObjectId, 
											String newName,
											boolean opass) 
                                            throws ResioXcp {
      ResourceInfo sharedResourceInfo2=null;
      ResourceInfo newResourceInfo2 = null;
      String requester = SharedInfo.getRequester();
      boolean destinationWasDeleted = false;
      Hashtable extraInfo = new Hashtable();
      sharedResourceInfo2 =_privServer.getResourceInfo(resourceId);
      try {
         newResourceInfo2 = (ResourceInfo) sharedResourceInfo2.clone();
      }catch (CloneNotSupportedException cnsEx) {cnsEx.printStackTrace();}
      // The fresh id and new name are set on the clone before the conflict check and the copy,
      // leaving the source's info untouched.
      newResourceInfo2.setNewResourceId(new ObjectId());
      newResourceInfo2.setResourceName(newName);
      ObjectId destinationId = _privServer.findConflictingResourceId(newFolderObjectId,newResourceInfo2);
      if (destinationId != null) {
         if (ProjectManager.resourceFileExists(destinationId))
            destinationWasDeleted = true;
      }
      newResourceInfo2 = _privServer.copyOrMoveResource(resourceId, 
                                                        newFolderObjectId, 
                                                        newResourceInfo2,destinationId,opass,true);
      ObjectId id = null;
      id = newResourceInfo2.getResourceId();
      ObjectId parentId = null;
      // The notification is addressed to the parent of the id that copyOrMoveResource returned.
      parentId = ProjectManager.getParentId(id);
      if (destinationWasDeleted)
         _privServer.notifyServiceResourceReplaced(parentId, id, extraInfo);
      else
         _privServer.notifyServiceResourceAdded(parentId, id, extraInfo);
      _privServer.determineFolderSize(_privServer.getResourceInfo(newFolderObjectId));
      ProjectManager.markFolderForRecache(newFolderObjectId, "Resource::copyResource: ");
      //if we just added the first resource to a
      //child folder of the root, that folder now has
      //one resource, so we need to recache the
      //grandparent folder so a "+" or "-" box appears
      //by the folder in the tree
      if (newFolderObjectId.equals(_privServer.getRootFolderId()) == false) {
         long folderSize = _privServer.getResourceInfo(newFolderObjectId).getResourceSize();
         if (folderSize == 1) {
            ObjectId grandParentId = null;
            String msg = "Resource::copyResource: Marked a folder for recaching, because we "+
                   "added the first resource to a child folder of the root, "+
                   "and that child folder is now non-empty.";
            try {
               grandParentId = ProjectManager.getParentId(newFolderObjectId);
               ProjectManager.markFolderForRecache(grandParentId, "Resource::copyResource: ");
               ResourceService.log(msg, requester);
            }
            catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
		return newResourceInfo2;
	}


	/**
	 * The one PrivServer used by most methods here for storage, ACL, notification and sizing
	 * calls; it is assigned when the class is initialised, after the two cloud fields declared
	 * above.
	 */
	private static PrivServer _privServer = PrivServer.getPrivServer();

}
