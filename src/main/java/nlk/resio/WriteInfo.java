/*
 * Writes one resource (a Cmap or any other file) by collecting its named parts as separate files
 * in a private scratch directory and then storing them as the resource file. The constructor works
 * out the destination path, either from a URL id or through project lookups. After that,
 * beginWritingResource must come before any writePart call, and doneWritingResource finishes the
 * job. Finishing can convert serialized parts to XML and add HTML and JPEG preview parts for Cmaps
 * saved to a remote server. It then stores the single part as it is, or zips all parts while
 * keeping untouched entries of an existing zip, replaces the destination, updates the project and
 * queues thumbnail work. Three tables keyed by part name hold each part's content type, byte count
 * and write time, and static helpers manage the shared root scratch directory and temp files under
 * the server's root folder.
 */
package nlk.resio;

import edu.uwf.io.ExceptionLog;
import edu.uwf.utils.SharedInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ExtDate;
import nlk.base.GraphicalConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtclient.DTLinksPart;
import nlk.exception.resio.ResioXcp;
import nlk.htmlexport.HTMLExportMod;
import nlk.htmlexport.HTMLJobAut;
import nlk.presentation.PresentationList;
import nlk.soup.client.SoupClient;
import nlk.util.CMapComponent;
import nlk.util.IOUtils;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.SerializationErrorFixer;
import nlk.util.ServerList;
import nlk.util.TextUtils;
import nlk.util.ThumbnailElement;
import nlk.util.ThumbnailList;
import nlk.web.viewer.CmapViewerHelper;
import nlk.xml.CXLExporter;
import nlk.xml.CXLImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.dt.DTLinksPartXMLHelper;
import nlk.xml.presentation.PresentationXMLHelper;
import nlk.xml.soup.SoupClientXMLHelper;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/** This class holds the state needed to write the parts of a Resource and store them as the resource file.
 */
public class WriteInfo extends BaseWriteInfo
                       implements Serializable
	{

	/** Used for new resources */
	public WriteInfo(ObjectId folderId, ResourceInfo ri, Boolean isPlaceHolderCmap) throws ResioXcp
		{
		// The resource id comes from ri, so ri must not be null here; a null ri fails on
		// getResourceId before the explicit checks in the other constructor.
		this(folderId, ri.getResourceId(), ri, isPlaceHolderCmap);
		}

	/** Used both for new resources and overwriting existing ones. */
	public WriteInfo(ObjectId folderId, ObjectId resourceId, ResourceInfo ri, Boolean isPlaceHolderCmap) throws ResioXcp
		{
		String ME = "WriteInfo::<init>: ";
		// Both ids are required, because every later path lookup and log line depends on them.
		if (resourceId == null) throw new NullPointerException("resourceId");
		if (ri == null) throw new NullPointerException("resourceInfo");

		// A null value means "unknown"; determineIfPlaceHolderCmap then decides later by
		// inspecting the cmap part and caches its answer in this field.
		_isPlaceHolderCmap = isPlaceHolderCmap;
		
		// Make sure the root scratch directory is usable or else throw ResioXcp
		getRootScratchDirectory();
		// getRootScratchDirectory either sets the static field or throws, so _rootScratchDirectory
		// is not null by the time it is read here.
		System.out.println(ME + "We will use directory " + _rootScratchDirectory.getAbsolutePath() + " for copying and creating resources.");

		_folderId = folderId;
		_resourceId = resourceId;
		_resourceInfo = ri;
		// A URL id takes its destination from the URL path itself, while a project id is resolved
		// through ProjectManager from the folder or from the resource's parent.
		if (IOUtils.isURL(_resourceId))
			{
			//
			// resourceId is actually a URL pathname, so just use that pathname for the ResourceInfo
			//
			try {
				_resourceFilename = (new URL(_resourceId.toString())).getPath();
				} catch (MalformedURLException xcp)
					{
					throw new ResioXcp(xcp);
					}
			// The parent is everything before the last slash: /dir/map.cmap gives slash 4 and
			// parent /dir. When the slash is at index 0 or absent (-1), slash becomes the full
			// length, so /map.cmap yields the whole string as its parent.
			int slash = _resourceFilename.lastIndexOf('/');
			if (slash <= 0)
				{
				slash = _resourceFilename.length();
				}
			_parentPathname = _resourceFilename.substring(0, slash);
			}
		else
			{
			//
			// resourceId names a resource of the project
			//
			System.out.println(ME + "_folderId == " + _folderId);
			// A null folder id marks an overwrite, so the parent folder is found from the existing
			// resource instead of from a target folder.
			if (_folderId == null)
				{
				//
				// The user is overwriting an existing resource,
				// so we need to find the pathname of the parent of the resource.
				//							
				_parentPathname = ProjectManager.findPathname(ProjectManager.getParentId(_resourceId));
				}
			else
				{
				_parentPathname = ProjectManager.findPathname(_folderId);
				}
			// The destination is the parent path joined with the filename recorded in the
			// ResourceInfo, not a name derived from the id.
			_resourceFilename = ProjectManager.makePathname(_parentPathname, _resourceInfo.getFilename());
			}

		System.out.println(ME + "_parentPathname = " + _parentPathname);
		System.out.println(ME + "_resourceInfoFilename = " + _resourceFilename);
		// This log line calls toString on the MIME type, so the ResourceInfo must already carry
		// one.
		System.out.println(ME + "_resourceInfo.getResourceMIMETypeRef() = " + _resourceInfo.getResourceMIMETypeRef().toString());

		// A destination that is already a zip is flagged here. doneWritingResource then always
		// produces a zip and copies over the old entries that this save neither rewrites nor
		// deletes.
		if (ProjectManager.inZipFormat(_resourceFilename))
			{
			System.out.println(ME + "" + _resourceFilename + " is a Zip File");
			_existingResourceFileIsMultipart = true;
			}
		System.out.println(ME + "returning with no errors.");

		}	// end of WriteInfo

	/**
	 * Create this object's scratch directory; must be called before calling writePart.
	 */
	public void beginWritingResource() throws ResioXcp
		{
		String ME = "WriteInfo::beginWritingResource: ";
		// _tmpdir is assigned only here and never cleared, so each WriteInfo can begin writing
		// exactly once; a second call throws ResioXcp 51 with the id and its project pathname.
		if (_tmpdir != null)
			{
			System.out.println(ME + "_tmpdir already exists, is " + TextUtils.quote(_tmpdir));
			throw new ResioXcp(51, _resourceId.toString() + ":" + ProjectManager.debugFindPathname(_resourceId));
			}
		// Each write gets its own uniquely named directory under the root scratch directory, so
		// concurrent writes never share part files.
		_tmpdir = createTmpDir().getAbsolutePath();
		// writePart and doneWritingResource read these tables, which is why this method has to run
		// before them.
		_contentTypesSaved = new Hashtable();
		_numBytes = new Hashtable();
		_timeToWritePart = new Hashtable();
		// Marks the session as active; writePart refreshes this stamp on every chunk it copies.
		_lastAccessTime = System.currentTimeMillis();
		}

	/**
	 * Appends the given bytes to the part file in the scratch directory.
	 */
	public void writePart(String partname, String contentType, byte[] binaryData) throws ResioXcp
		{
		String ME = "WriteInfo::writePart: ";
		if (contentType == null) throw new NullPointerException("String contentType");
		if (partname == null) throw new NullPointerException("String partName");
		if (binaryData == null) throw new NullPointerException("byte[] data");

		System.out.println(ME + "partName == " + partname + " contentType == " + contentType + " " + binaryData.length + " bytes.");			

		// Wrapping the array lets both overloads share the single copy loop in the stream version.
		InputStream is = new ByteArrayInputStream(binaryData);
		writePart(partname, contentType, is);
		}

	/**
	 * Appends the contents of the stream to the part file in the scratch directory.
	 */
	public void writePart(String partname, String contentType, InputStream is) throws ResioXcp
		{
		String ME = "WriteInfo::writePart: ";
		if (contentType == null) throw new NullPointerException("String contentType");
		if (partname == null) throw new NullPointerException("String partName");
		if (is == null) throw new NullPointerException("InputStream is");

		// Only the first write of a part records its content type and zeroes its counters; later
		// writes to the same part name keep that first content type and just append.
		if (_contentTypesSaved.get(partname) == null)
			{
			_contentTypesSaved.put(partname, contentType);
			_numBytes.put(partname, new Integer(0));
			_timeToWritePart.put(partname, new Long(0));
			}

		OutputStream os = null;
		int BUFSIZE = 4096;
		byte[] buf = new byte[BUFSIZE];
		long start = System.currentTimeMillis();
		try {
			String path = createPartPath(partname);
			// The file is opened in append mode, so repeated calls for one part accumulate. For
			// example, calls of 3000 and then 5000 bytes leave an 8000-byte part file and a byte
			// count of 8000.
			os = new BufferedOutputStream(new FileOutputStream(path, true));
			int n = 0;
			int blobLen = 0;
			// The loop reads until -1. Zero-length reads are skipped, and the access time is
			// refreshed per chunk so that a long upload keeps showing activity.
			do {
				n = is.read(buf, 0, BUFSIZE);
				if (n < 0) break;
				if (n == 0) continue;
				_lastAccessTime = System.currentTimeMillis();
				os.write(buf, 0, n);
				blobLen += n;
			   } while (true);
			// Bytes from this call are added to the running per-part total; the count is an int,
			// so it holds part sizes only up to Integer.MAX_VALUE.
			Integer numBytesInteger = (Integer)_numBytes.get(partname);
			if (numBytesInteger != null)
				{
				int numBytes = numBytesInteger.intValue();
				numBytes += blobLen;
				_numBytes.put(partname, new Integer(numBytes));
				}
			Long timeToWritePartLong = (Long)_timeToWritePart.get(partname);
			if (timeToWritePartLong != null)
				{
				long timeToWritePart = timeToWritePartLong.longValue();
				// Only time spent inside this call is added, so time between successive calls for
				// the same part is not counted.
				timeToWritePart += System.currentTimeMillis() - start;
				_timeToWritePart.put(partname, new Long(timeToWritePart));
				}
		} catch (Throwable xcp)
			{
			xcp.printStackTrace();
			// Any Throwable, including Errors, becomes WRITE_RESOURCE_FAILED. Bytes already copied
			// stay in the part file, but this call's counters are not added.
			throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, xcp);
			} finally
				{
				// Only the output file is closed here; the input stream belongs to the caller and
				// is left open.
				try { os.flush(); } catch (Exception ignore) { }
				try { os.close(); } catch (Exception ignore) { }
				}
		_lastAccessTime = System.currentTimeMillis();
		}

	/** */
	private String createPartPath(String partname)
		{
		// The part name is used directly as the file name inside the scratch directory, which is
		// how repeated writes of one part land in the same file.
		return _tmpdir + File.separator + partname;
		}

	/** */
	public ResourceInfo doneReplacingResource(Hashtable partsToDelete) throws ResioXcp
		{
		// Replacing takes exactly the same path as writing, including the handling of
		// partsToDelete.
		return doneWritingResource(partsToDelete);
		}

	/**
	 * Called from doneWritingResource for each part of an x-cmap/x-storable resource. It rewrites
	 * one Java-serialized part as XML in place and updates that part's content type and byte
	 * count. Any failure leaves the part, its content type and its counts as they were.
	 */
	private void convertPartToXML(String partname, ConceptMap cmap, Annotations anno)
		{
		String ME = "WriteInfo::convertPartToXML: ";

		// This switch comes from the server configuration and can also be turned on through
		// forceSaveAsXml.
		if (!_saveAsXML)
			{
			System.out.println(ME + "_saveAsXML == false so just return.");
			return;
			}

		String contentType = (String)_contentTypesSaved.get(partname);
		// A content type ending in "xml", such as application/cmap+xml, is treated as already
		// converted.
		if (contentType == null || contentType.endsWith("xml"))
			{
			System.out.println(ME + "Either contentType is null or more likely contentType " + contentType + " already ends in xml, so just return.");
			return;
			}

		String partpath = createPartPath(partname);
		File file = null;
		String tmpPath = null;
		try {
			// Use the same special directory where temp files we create reside to store this part:
			file = File.createTempFile("part", ".tmp", _rootScratchDirectory);
			tmpPath = file.getCanonicalPath();
			System.out.println(ME + "Successfully created tmpPath " + tmpPath + " to store the XML data.");
			} catch (IOException xcp)
				{
				xcp.printStackTrace();
				// Without a temp file there is nowhere to write the XML, so the part is left
				// unchanged.
				return;
				}

		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		ObjectInputStream ois = null;
		try {
			OMElement root = null;

			// These four part names each hold one serialized object, turned into XML by its own
			// helper; names are compared ignoring case.
			if (partname.equalsIgnoreCase("Annotations") ||
				 partname.equalsIgnoreCase("DiscussionThreadInfo") ||
				 partname.equalsIgnoreCase("soup_client_part") ||
				 partname.equalsIgnoreCase("presentation") )
				{
				is = new BufferedInputStream(new FileInputStream(partpath));
				ois = new ObjectInputStream(is);
				// The filter is installed before readObject, so it applies to every object the
				// stream reads.
				ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
				if (partname.equalsIgnoreCase("Annotations"))
					{
					Annotations annotations = (Annotations)ois.readObject();
					root = AnnotationsXMLHelper.toXML(annotations);
					}
				else if (partname.equalsIgnoreCase("DiscussionThreadInfo"))
					{
					DTLinksPart dtinfo = (DTLinksPart)ois.readObject();
					root = DTLinksPartXMLHelper.toXML(dtinfo);
					}
				else if (partname.equalsIgnoreCase("presentation"))
					{
					// The presentation XML also needs the cmap and annotations read from the other parts
					PresentationList pl = (PresentationList)ois.readObject();
					// cmap and anno come from doneWritingResource, which loads them only when a
					// presentation part exists and the cmap is not a placeholder; otherwise they
					// arrive as null.
					root = PresentationXMLHelper.toXML(pl, cmap, anno);
					}
				else if (partname.equalsIgnoreCase("soup_client_part"))
					{
					System.out.println(ME + "Generating XML for part " + TextUtils.quote(partname));
					SoupClient sc = (SoupClient)ois.readObject();
					root = SoupClientXMLHelper.toXML(sc);
					}
				// Append mode on a freshly created, empty temp file, so the result holds only this
				// XML.
				os = new BufferedOutputStream(new FileOutputStream(tmpPath, true));
				XMLHelper.saveXML(root, os, true);
				success = true;
				System.out.println(ME + "Successfully wrote XML for part " + TextUtils.quote(partname) + " size " + file.length() + " bytes to tmpfile " + tmpPath);
				}
			else if (partname.equalsIgnoreCase("cmap"))
				{
				is = new BufferedInputStream(new FileInputStream(partpath));
				ois = new ObjectInputStream(is);
				ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
				ConceptMap map = null;
				try {
					map = (ConceptMap)ois.readObject();
					} catch (InvalidClassException xcp)
						{
						System.out.println("IMAGEICON SVUID FIX: WriteInfo 1");
						
						try {
							is.close();
							} catch (Throwable t) { }
						
						is = new BufferedInputStream(new FileInputStream(partpath));
						ois = new ObjectInputStream(new SerializationErrorFixer(is));
						ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
						map = (ConceptMap)ois.readObject();
						}
				// Writes the encoded map to tmpPath itself, so no OutputStream is opened for this
				// branch.
				CXLExporter.writeEncodedMap(map, tmpPath);
				success = true;
				System.out.println(ME + "Successfully wrote XML for part " + TextUtils.quote(partname) + " size " + file.length() + " bytes to tmpfile " + tmpPath);
				}

			// Parts with names other than the five above reach this point with success still false
			// and are left unchanged. For converted parts, verification reads the temp file back,
			// and any exception lands in the catch below, which cancels the replacement.
			if (success && _verifyXML)
				{
				// Verification only checks that the generated XML can be parsed again
				try {
					// The deserialization streams are closed first, because the variable is is
					// reused for the temp file.
					is.close();
					} catch (Exception ignore) { }
				try {
					ois.close();
					} catch (Exception ignore) { }
				is = new BufferedInputStream(new FileInputStream(tmpPath));
				// The cmap check needs a non-null decoded map, while the other parts only need
				// their fromXML call to complete without throwing.
				if (partname.equalsIgnoreCase("cmap"))
					{
					if (CXLImporter.getDecodedMap(is) == null) throw new IOException("the XML of part cmap does not read back");
					}
				if (partname.equalsIgnoreCase("Annotations"))
					{
					AnnotationsXMLHelper.fromXML(XMLHelper.loadXML(is));
					}
				else if (partname.equalsIgnoreCase("DiscussionThreadInfo"))
					{
					DTLinksPartXMLHelper.fromXML(XMLHelper.loadXML(is), _resourceId);
					}
				else if (partname.equalsIgnoreCase("presentation"))
					{
					PresentationXMLHelper.fromXML(XMLHelper.loadXML(is));
					}
				else if (partname.equalsIgnoreCase("soup_client_part"))
					{
					SoupClientXMLHelper.fromXML(XMLHelper.loadXML(is));
					}
				System.out.println(ME + "XML verification succeeded.");
				}
			} catch (Exception xcp)
				{
				System.out.println(ME + "Couldn't generate XML for part " + partname + "; xcp = " + xcp);
				xcp.printStackTrace();
				success = false;	// not generated or not verified: the part stays as it was
				} finally
					{
					// Each close sits in its own try, so a stream that was never opened (still
					// null) or a failed close does not skip the remaining ones.
					try { is.close(); } catch (Exception ignore) { }
					try { ois.close(); } catch (Exception ignore) { }
					try { os.flush(); } catch (Exception ignore) { }
					try { os.close(); } catch (Exception ignore) { }
					}

		/*
		 * If the conversion succeeded:
		 * - Change the contenttype of the part from binary to XML
		 * - Replace the part with its xml version
		 * The temp file is always removed at the end.
		 */
		try {
			if (!success)
				{
				System.out.println(ME + "No conversion to XML occurred for part " + partname);
				return;
				}
			// The XML content type is derived from the binary one. A null result or the same type
			// means there is no XML counterpart, so the part is not replaced.
			String newContentType = MIMETypeFileInfoMapper.switchContentType(contentType);
			if (newContentType == null || newContentType.equalsIgnoreCase(contentType))
				{
				System.out.println(ME + "ERROR: The XML conversion supposedly occurred, but the newContentType == " + newContentType + "  the original ==  " + contentType);
				return;
				}
			// Both the original part and the temp file must exist before anything is deleted, so a
			// missing file aborts with the part untouched.
			File origPart = new File(partpath);
			if (!origPart.exists())
				{
				System.out.println(ME + "ERROR: The XML conversion supposedly occurred, but the original part " + partpath + " doesn't exist!");
				return;
				}
			if (!file.exists())
				{
				System.out.println(ME + "ERROR: The XML conversion supposedly occurred, but the new temp file " + tmpPath + " doesn't exist!");
				return;
				}
			System.out.println(ME + "Trying to delete original part file " + partpath);
			// The original is deleted first so that renameTo can move the temp file onto its name.
			if (!origPart.delete())
				{
				System.out.println(ME + "ERROR: The XML conversion supposedly occurred, but couldn't delete original part file " + partpath);
				return;
				}
			System.out.println(ME + "Trying to rename " + tmpPath + " to " + partpath);
			if (!file.renameTo(origPart))
				{
				System.out.println(ME + "ERROR: The XML conversion supposedly occurred, but couldn't rename tmpFile " + tmpPath + " to partPath " + partpath);
				return;
				}
			System.out.println(ME + "Updating the contentType of part " + partname + " to " + newContentType);
			// The new content type and size are recorded so the zip entry comment and the byte
			// totals reflect the XML file.
			_contentTypesSaved.put(partname, newContentType);
			File newPart = new File(partpath);
			_numBytes.put(partname, new Integer((int)newPart.length()));
		} catch (Throwable t)
			{
			t.printStackTrace();
			} finally
				{
				// After a successful rename the temp path no longer exists, so this delete only
				// removes files left behind by a failed step.
				file.delete();
				}
		}

	/**
	 * This is where the saved parts are written to the resource file and the project is updated
	 */
	public ResourceInfo doneWritingResource(Hashtable partsToDelete) throws ResioXcp
		{
		String ME = "WriteInfo::doneWritingResource: ";
		
		// When beginWritingResource was never called there are no parts, so the ResourceInfo is
		// returned unchanged and nothing is written.
		if (_tmpdir == null)
			{
			return _resourceInfo;
			}
		// A null table counts as empty. This method also adds "htmltext" and "htmljpeg" to the
		// table it receives, so a caller's table is changed.
		if (partsToDelete == null)
			{
			partsToDelete = new Hashtable();
			}

		boolean isPlaceholder = false;

		//
		// Now check if we need to generate the HTML if this is a Cmap, the HTML has not already
		// been generated, and if we are connected to a CmapServer.
		//
		ConceptMap cmap = null;
		Annotations anno = null;
		// A first pass is needed because Hashtable order is unspecified, and the cmap and
		// annotations must be known before the second pass decides whether to load them for the
		// presentation XML.
		boolean found_presentation_part = false;
		{
			Enumeration contentTypesSavedEnum = _contentTypesSaved.keys();
			while (contentTypesSavedEnum.hasMoreElements())
			{
				String partname = (String)contentTypesSavedEnum.nextElement();
				if (partname.equalsIgnoreCase("presentation"))
				{
					found_presentation_part = true;
				}
			}
		}
		{
			Enumeration contentTypesSavedEnum = _contentTypesSaved.keys();
			while (contentTypesSavedEnum.hasMoreElements())
				{
				String partname = (String)contentTypesSavedEnum.nextElement();
				if (partname.equalsIgnoreCase("cmap"))
				{
				String ctype = (String)_contentTypesSaved.get(partname);
				// Only these two cmap content types run the placeholder check; a cmap part with
				// any other content type leaves isPlaceholder false.
				if (ctype.equalsIgnoreCase("application/cmap+xml") ||
					 ctype.equalsIgnoreCase("x-cmap/x-storable"))
					{
					// The check reads the newly written cmap part in the scratch directory, not
					// the destination file.
					isPlaceholder = determineIfPlaceHolderCmap(createPartPath(partname));
					if (!isPlaceholder && found_presentation_part)
					{
						// The map is loaded only when a presentation part exists, because only the
						// presentation XML conversion uses it.
						cmap = ResourceToken.getConceptMap((String)_contentTypesSaved.get(partname), createPartPath(partname));
					}
					}
				}
				else if (partname.equalsIgnoreCase("Annotations"))
				{
				if (found_presentation_part)
				{
					anno = ResourceToken.getAnnotations((String)_contentTypesSaved.get(partname), createPartPath(partname));
				}
				}
				}
		}
		// The principal part is looked up by the exact key "cmap", unlike the case-insensitive
		// loops above.
		String principalContentType = (String)_contentTypesSaved.get("cmap");
		System.out.println(ME + "principalContentType = " + principalContentType);

		boolean generateImageThumbnailUsingCmapImageService = false;

		// Preview work is considered when the cmap part has one of the two cmap content types, or
		// when the resource's MIME major type is x-cmap even if no cmap part was written.
		if ((principalContentType != null &&
			 (principalContentType.equalsIgnoreCase("application/cmap+xml") || principalContentType.equalsIgnoreCase("x-cmap/x-storable")))
			|| getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
			{
			if (PrivServer.getPrivServer().isRemote())
				{
				//
				// Only if saving the Cmap to a CmapServer will it generate the HTML
				//
				System.out.println(ME +	"The principalContentType == " + principalContentType + " and we are " +
										 "saving this Cmap to a CmapServer, so we will check to see if we already have the HTML or if we need to generate it.");

				File htmltextFile = new File(createPartPath("htmltext"));
				File htmljpegFile = new File(createPartPath("htmljpeg"));
				System.out.println(ME + "isPlaceHolderCmap == " + isPlaceholder +
										 " partsToDelete.get(\"htmltext\") == " + partsToDelete.get("htmltext") +
										 " partsToDelete.get(\"htmljpeg\") == " + partsToDelete.get("htmljpeg") +
										 " htmltextFile.exists == " + htmltextFile.exists() +
										 " htmljpegFile.exists == " + htmljpegFile.exists());

				// Previews are generated only if the map is not a placeholder, the caller is
				// deleting neither HTML part, and neither part was already written in this
				// session.
				if (!isPlaceholder &&
					 partsToDelete.get("htmltext") == null &&
					 partsToDelete.get("htmljpeg") == null &&
					 !htmljpegFile.exists() &&
					 !htmltextFile.exists())
					{
					//
					// We are NOT deleting the HTML parts and they don't exist yet, so we will
					// check to see if we need to generate the HTML and JPEG preview:
					//
					System.out.println(ME +	"So, we will check if we need to generate htmltext and htmljpeg for Cmap " + _resourceFilename);

					// No HTML is generated when the Cmap viewer is available on the local server
					boolean generateHtml = true;
					// The local server's URL is checked for the Cmap viewer; if this lookup
					// throws, generateHtml stays true and the HTML is produced.
					ServerList sl = ServerList.getServerList();
					try {
						if (CmapViewerHelper.isAvailable(sl.getServerInfo(sl.getLocalServerId()).getServerURL()))
							{
							generateHtml = false;
							}
						} catch (Exception xcp)
							{
							xcp.printStackTrace();
							}

					HTMLJobAut job = null;
					CMapComponent comp = null;

					System.out.println("WriteInfo: generateHtml = " + generateHtml);
					if (generateHtml)
					{
						// The map is reused when already loaded, otherwise read from the scratch
						// cmap part, and as a last resort fetched by resource id.
						if (cmap == null) cmap = ResourceToken.getConceptMap(principalContentType, createPartPath("cmap"));
						if (cmap == null) cmap = ResourceHelper.getCmap(getResourceId());

						GraphicalConceptMap gcmap = cmap.getSelectedGraphicalRepRef();
						// We need to create a dummy HTMLJobAut
						comp = new CMapComponent(gcmap);
						job = new HTMLJobAut(cmap, comp);

						// writePart adds htmltext to the saved parts, so it is counted in the
						// totals and zipped with the others below.
						byte[] htmltext = HTMLExportMod.genAutHTML(job, cmap, PrivServer.getPrivServer().getServerId());
						writePart("htmltext", "text/html", htmltext);
					}
					else
					{
						// Marking htmltext for deletion keeps any older htmltext entry from being
						// copied over from the existing zip.
						partsToDelete.put("htmltext", "htmltext");
					}
					
					if (_useCmapImageService)
						{
						// The preview image is left to the Cmap image service
						generateImageThumbnailUsingCmapImageService = true;
						// Dropping htmljpeg keeps a stale preview out of the zip; the image
						// service is started only after the file is in place.
						partsToDelete.put("htmljpeg", "htmljpeg");
						}
					else
					{
					// Generate the HTML jpeg preview pic to a file and write that file as a part,
					// so that we don't have to store the entire image bytes in memory.
					if (job == null)
						{
						if (cmap == null) cmap = ResourceToken.getConceptMap(principalContentType, createPartPath("cmap"));
						if (cmap == null) cmap = ResourceHelper.getCmap(getResourceId());
						GraphicalConceptMap gcmap = cmap.getSelectedGraphicalRepRef();
						// We need to create a dummy HTMLJobAut
						comp = new CMapComponent(gcmap);
						job = new HTMLJobAut(cmap, comp);
						}

					{	// Generate a temporary image disk file
					// The JPEG is rendered to a temporary file, streamed into the part and then
					// deleted, so the image is never held in memory as a byte array.
					File jpegf = HTMLExportMod.genAutHTMLjpeg(job, cmap, comp);
					if (jpegf != null)
						{
						InputStream jpeginputs = null;
						try {
							jpeginputs = new FileInputStream(jpegf);
							// writePart failures are caught and printed here, so a missing preview
							// never aborts the save.
							writePart("htmljpeg", "image/jpg", jpeginputs);
						} catch (Exception xcp)
							{
							xcp.printStackTrace();
							} finally
								{
								try {
									// Closing happens in finally so the temp JPEG can be deleted
									// on platforms that block deletion of open files.
									jpeginputs.close();
									} catch (Exception ignore) { }
								}
						if (jpegf.exists())
							{
							if (!jpegf.delete())
								{
								System.out.println(ME + "Failed to delete tmp htmljpeg file " + jpegf);
								}
							}
						else
							{
							System.out.println(ME + "ERROR: Expected tmp htmljpeg file " + jpegf + " to exist so we could delete it.");
							}
						}
					else
						{
						System.out.println(ME + "ERROR: Unable to generate tmp htmljpeg file.");
						}
					} // Generate a temporary image disk file
					}
					}
				else
					{
					System.out.println(ME +	"So, we will NOT generate htmltext and htmljpeg for Cmap " + _resourceFilename);
					}
				}
			else
				{
				System.out.println(ME +	"Since we are saving this Cmap to a CmapTools \"client\", we will not generate any HTML.");
				}
			}
		else
			{
			System.out.println(ME +	"Since the principalContentType (" + principalContentType + ") is not equal to " + "application/cmap+xml" + " or " + "x-cmap/x-storable" + " we won't even check to see if we need to generate HTML.");
			}

		//
		// Go through the parts, convert each one to XML if needed and add up the
		// bytes and times written.
		//
		Enumeration contentTypesSavedEnum;

		int npartsWritten = 0;
		String firstPartWritten = null;
		// The totals restart on every call and are rebuilt from the per-part tables below.
		_totalBytesWritten = 0;
		_totalWriteTime = 0L;
		contentTypesSavedEnum = _contentTypesSaved.keys();
		while (contentTypesSavedEnum.hasMoreElements())
		{
		// firstPartWritten ends up as the last key enumerated, so it names a definite part only
		// when exactly one part exists, which is the only case that uses it.
		npartsWritten++;
		String partname = (String)contentTypesSavedEnum.nextElement();
		firstPartWritten = partname;
		String contentType = (String)_contentTypesSaved.get(partname);

		// Conversion runs before the sizes are added, so the totals count the converted XML sizes.
		if (_resourceInfo.getResourceMIMETypeRef().toString().equalsIgnoreCase("x-cmap/x-storable"))
		{
		convertPartToXML(partname, cmap, anno);
		}

		Integer numBytesInteger = (Integer)_numBytes.get(partname);
		if (numBytesInteger != null)
			{
			int numBytes = numBytesInteger.intValue();
			_totalBytesWritten += numBytes;
			}
		Long timeToWritePartLong = (Long)_timeToWritePart.get(partname);
		if (timeToWritePartLong != null)
			{
			long timeToWritePart = timeToWritePartLong.longValue();
			_totalWriteTime += timeToWritePart;
			}
		// SharedInfo receives the running totals after every part, so its final values are the
		// sums over all parts.
		SharedInfo.setWriteTime(_totalWriteTime);
		SharedInfo.setNumBytesWritten(_totalBytesWritten);
		}

		// With no parts at all, an empty file named cmap is created so there is still something to
		// store; if creating it fails, the error is printed and the method continues.
		if (npartsWritten == 0)
			{
			// No part was written, so write an empty cmap part
			try {
				firstPartWritten = "cmap";
				File blankCmapPartFile = new File(createPartPath(firstPartWritten));
				blankCmapPartFile.createNewFile();
				npartsWritten = 1;
				} catch (Throwable t)
					{
					t.printStackTrace();
					}
			}

		// The deletion list is only logged here; it takes effect when old zip entries are filtered
		// below.
		int npartsToDelete = partsToDelete.size();

		System.out.println(ME + "npartsWritten == " + npartsWritten);
		System.out.println(ME + "npartsToDelete == " + npartsToDelete);
		if (npartsToDelete > 0)
			{
			StringBuffer sb = new StringBuffer();
			sb.append(ME + "Will delete the following parts: ");
			Enumeration partsToDeleteEnum = partsToDelete.elements();
			while (partsToDeleteEnum.hasMoreElements())
				{
				sb.append("'" + (String)partsToDeleteEnum.nextElement() + "'");
				if (partsToDeleteEnum.hasMoreElements())
					{
					sb.append(" : ");
					}
				}
			System.out.println(ME + sb.toString());
			}
		System.out.println(ME + "_existingResourceFileIsMultipart == " + _existingResourceFileIsMultipart);
		System.out.println(ME + "is x-cmap == " + _resourceInfo.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-cmap"));

		File resourcePartFileZip = null;

		// A single part that is already a zip is stored as it is. Otherwise the result is a zip
		// when there is more than one part, the old file was a zip, or the MIME major type is
		// x-cmap. For example, one image part over a non-zip image resource stays a plain file,
		// while one cmap part in an x-cmap resource is zipped.
		if (npartsWritten == 1 && ProjectManager.inZipFormat(createPartPath(firstPartWritten)))
			{
			_resultingResourceFileIsMultipart = false;
			}
		else if (npartsWritten > 1 || (_existingResourceFileIsMultipart || _resourceInfo.getResourceMIMETypeRef().getMajorType().equalsIgnoreCase("x-cmap")))
			{
			_resultingResourceFileIsMultipart = true;
			}
		if (!_resultingResourceFileIsMultipart)
			{
			System.out.println(ME + "Won't zip " + firstPartWritten);
			// In the single-file case the part file itself becomes the file that replaces the
			// destination.
			resourcePartFileZip = new File(createPartPath(firstPartWritten));
			}
		else
			{
			try {
				//
				// Zip all saved parts into a temp file inside _tmpdir
				//
				File zipTemp = File.createTempFile("cmap", ".tmp", new File(_tmpdir));
				String zipFilePathname = zipTemp.getAbsolutePath();
				String more = "Will zip the only existing part ";
				if (_contentTypesSaved.size() != 1) more = "Will zip all " + _contentTypesSaved.size() + " parts ";
				System.out.println(ME + more + "into " + zipFilePathname + " and rename it to " + _resourceFilename);

				ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipTemp.getAbsolutePath())));

				contentTypesSavedEnum = _contentTypesSaved.keys();
				while (contentTypesSavedEnum.hasMoreElements())
					{
					try {
						String partname = (String)contentTypesSavedEnum.nextElement();
						String partpath = createPartPath(partname);
						InputStream inputStream = new BufferedInputStream(new FileInputStream(partpath));
						
						// The entry comment holds the part's content type
						ZipEntry zipEntry = new ZipEntry(partname);
						String comment = (String)_contentTypesSaved.get(partname);
						if (comment != null)
							zipEntry.setComment(comment);
						zipEntry.setMethod(ZipEntry.DEFLATED);
						addZipEntry(zipEntry, inputStream, zipOutputStream);
						inputStream.close();
						} catch (Exception xcp)
							{
							xcp.printStackTrace();
							// Rethrowing stops the whole zip; the outer catch turns it into
							// ResioXcp 53.
							throw xcp;
							}
					}

				// Old entries survive only if this save neither rewrote nor deleted them. For
				// example, an old zip with cmap, htmltext and attachment, a save that writes cmap
				// and a deletion list holding htmltext leave only attachment to be copied.
				if (_existingResourceFileIsMultipart)
					{
					//
					// Preserve the entries of the existing zip file that were neither
					// saved again nor listed in 'partsToDelete'.
					//
					Hashtable htEntriesToPreserve = new Hashtable();
					// The entry list comes from PrivServer because ZipInputStream reads only local
					// headers and so returns entries without their comments, which hold the
					// content types.
					Enumeration entriesEnum = PrivServer.getPrivServer().getZipEntries(_resourceFilename).elements();
					while (entriesEnum.hasMoreElements())
						{
						ZipEntry zipEntry = (ZipEntry)entriesEnum.nextElement();
						String zipEntryName = zipEntry.getName();
						if (_contentTypesSaved.get(zipEntryName) == null && partsToDelete.get(zipEntryName) == null)
							{
							htEntriesToPreserve.put(zipEntryName, zipEntry);
							}
						}

					if (htEntriesToPreserve.size() > 0)
						{
						ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(_resourceFilename)));
						ZipEntry zipEntry;
						while ((zipEntry = zipInputStream.getNextEntry()) != null)
							{
   							String zipEntryName = zipEntry.getName();
							ZipEntry preserveThisZipEntry = (ZipEntry)htEntriesToPreserve.get(zipEntryName);
							if (preserveThisZipEntry != null)
								{
								System.out.println(ME + "The user didn't attempt to overwrite or delete existing part " + zipEntryName +
														 " with comment " + zipEntry.getComment() + "\n" +
														 "so we'll preserve it.");
								// The content-type comment from the PrivServer listing is put back
								// on the entry read from the stream before it is copied.
								zipEntry.setComment(preserveThisZipEntry.getComment());
								// Reading the ZipInputStream stops at the end of the current
								// entry, so only this entry's data is copied.
								addZipEntry(zipEntry, zipInputStream, zipOutputStream);
								}
							}	// while ((zipEntry = zipInputStream.getNextEntry()) != null)
						zipInputStream.close();
						}
					}
				// Closing writes the zip's central directory; the file is complete only after this
				// line.
				zipOutputStream.close();

				resourcePartFileZip = new File(zipFilePathname);
			} catch (Exception xcp)
				{
				xcp.printStackTrace();
				throw new ResioXcp(53, xcp);
				}
		} // else


		// The stored size is that of the file about to replace the destination, either the single
		// part or the zip.
		_resourceInfo.setResourceSize(resourcePartFileZip.length());
		File dstFile = new File(_resourceFilename);

		// A placeholder Cmap leaves the destination file untouched. The project update, the return
		// value and the empty-Cmap thumbnail below still happen.
		if (isPlaceholder)
			{
			//
			// A placeholder Cmap is not written over the destination
			//
			System.out.println(ME + "The client just saved a placeholder for resource " + TextUtils.quote(dstFile.getAbsolutePath()) + "; we will " +
					"return him a ResourceInfo but we won't actually write save any resource, ResourceInfo, or thumbnail.");
			}
		else
			{
			// A failed delete is fatal only if the file still exists; a destination that was never
			// there just lets the rename proceed.
			if (dstFile.delete())
				{
				System.out.println(ME + "Deleted old destination " + TextUtils.quote(dstFile.getAbsolutePath()));
				}
			else if (dstFile.exists())
				{
				System.out.println(ME + "Failed to delete old destination " + TextUtils.quote(dstFile.getAbsolutePath()));
				ResourceTokenManager.getInstance().reportProblemTokensByPathname(dstFile.getAbsolutePath());
				throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, _resourceInfo.getResourceName());
				}

			// The rename moves the new file into place; on failure the scratch directory is left
			// behind and the save fails.
			if (!resourcePartFileZip.renameTo(dstFile))
				{
				ResourceTokenManager.getInstance().reportProblemTokensByPathname(dstFile.getAbsolutePath());
				System.out.println(ME + "Failed to rename " + TextUtils.quote(resourcePartFileZip.getAbsolutePath()) + " to " + TextUtils.quote(dstFile.getAbsolutePath()) + " Leaving" +
									 " behind temporary directory " + _tmpdir + " and throw ResioXcp.WRITE_RESOURCE_FAILED " + ResioXcp.WRITE_RESOURCE_FAILED);
				throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, _resourceInfo.getResourceName());
				}
			System.out.println(ME + "Renamed " + TextUtils.quote(resourcePartFileZip.getAbsolutePath()) + " to " + TextUtils.quote(dstFile.getAbsolutePath()));
			}

		// A non-null folder id means a new resource, which needs a ResourceInfo in the project;
		// overwrites keep the existing one.
		if (_folderId != null)
			{
			System.out.println(ME + "The resource " + _resourceFilename + " did not already exist. Adding its ResourceInfo now.");
			addResourceInfoToProject();
			} else
				{
				System.out.println(ME + "The resource " + _resourceFilename + " already existed; its contents are just being overwritten.");
				}
		_lastAccessTime = System.currentTimeMillis();
		try {
			// The scratch directory is removed on success; failure is only logged and does not
			// fail the save.
			if (deleteDirectory(_tmpdir))
				{
				System.out.println(ME + "Successfully deleted temporary directory " + _tmpdir);
				}
			else
				{
				System.out.println(ME + "Failed to delete temporary directory " + _tmpdir);
				}
		} catch (Throwable xcp)
			{
			xcp.printStackTrace();
			System.out.println(ME + "Failed to delete temporary directory " + _tmpdir);
			}


		// Only project resources are synced; URL-based resources have no project entry.
		if (!IOUtils.isURL(_resourceId))
			{
			ProjectManager.syncResourceInfo(_resourceInfo);
			}

		// This flag is set only when the JPEG preview was left to the image service, which then
		// produces the thumbnail and marks it pending.
		if (generateImageThumbnailUsingCmapImageService)
			{
			CmapImageService.doImageGeneration(this.getResourceInfo(), this._folderId);
			ProjectManager.setPendingThumbnail(this.getResourceInfo().getResourceId(), true);	
			}
		else if (_generateThumbnails)
			{
			//
			// Queue images, Cmaps, videos and PDFs for thumbnail generation; placeholder Cmaps
			// get the default empty Cmap thumbnail.
			//
			MIMEType mimeType = _resourceInfo.getResourceMIMETypeRef();
			if (mimeType != null)
				{
				String majorType = mimeType.getMajorType();
				String minorType = mimeType.getMinorType();

				// Thumbnails are queued for image (any case), x-cmap and video major types (exact
				// case) and a pdf minor type; everything else gets none.
				if ((majorType != null &&
					(majorType.equalsIgnoreCase("image") || majorType.equals("x-cmap") || majorType.equals("video"))) ||
					(minorType != null && minorType.equalsIgnoreCase("pdf")))
					{
					if (!isPlaceholder)
						{
						System.out.println(ME + "Queueing non-empty resource " + dstFile.getAbsolutePath() + " for thumbnail generation.");
						ThumbnailList.getInstance().addElement(new ThumbnailElement(_resourceInfo.getResourceId()));
						}
					else
						{
						System.out.println(ME + "Queueing empty Cmap " + dstFile.getAbsolutePath() + " for thumbnail generation.");
						// A placeholder gets the empty-Cmap thumbnail type instead of one rendered
						// from its content.
						ThumbnailList.getInstance().addElement(new ThumbnailElement(_resourceInfo.getResourceId(), ThumbnailElement.TYPE_EMPTY_CMAP));
						}
					}
				}
			} 
		return _resourceInfo;
		}	// doneWritingResource

	/** */
	private void addResourceInfoToProject()
		{
		String ME = "WriteInfo::addResourceInfoToProject: ";
		// A resource in the same folder with the same name and MIME type is replaced: its
		// ResourceInfo and ResourceEntry are deleted before the new one is added. All failures are
		// printed, not thrown, so doneWritingResource always continues.
		ResourceInfo oldResourceInfo = null;
		try {
			//
			// Find an existing ResourceInfo with the same name and MIME type in the folder.
			//
			oldResourceInfo = WriteManager.findResourceInfoByNameAndMIMEType(_folderId, _resourceInfo.getResourceName(), _resourceInfo.getResourceMIMETypeRef());
		 	} catch (Exception xcp) { xcp.printStackTrace(); }

		if (oldResourceInfo != null)
			{
			System.out.println(ME + "Found an existing ResourceInfo for " + _resourceFilename + ". Will replace it with the new ResourceInfo.");

			//
			// Delete the old ResourceInfo so that we can replace it with the new one:
			//
			try {
				ProjectManager.deleteResourceInfoFromFolder(_folderId, oldResourceInfo.getResourceId());
				System.out.println(ME + "Successfully deleted the existing ResourceInfo for " + _resourceFilename);
			} catch (Exception xcp)
				{
				xcp.printStackTrace();
				System.out.println(ME + "Failed to delete the existing ResourceInfo for " + _resourceFilename);
				}

			//
			// Delete the old ResourceEntry as well
			//
			try {
				ProjectManager.deleteResourceEntry(oldResourceInfo.getResourceId());
				System.out.println(ME + "Successfully deleted the ResourceEntry with resourceId " + oldResourceInfo.getResourceId() + " for " + _resourceFilename);
			} catch (Exception xcp)
				{
				xcp.printStackTrace();
				System.out.println(ME + "Failed to delete the ResourceEntry with resourceId " + oldResourceInfo.getResourceId() + " for " + _resourceFilename);
				}
			}

		// The resource is added now; the modified time defaults to the same time.
		//
		ExtDate now = new ExtDate();
		// The added time is set to now, and the modified time defaults to the same instant only
		// when none was set.
		_resourceInfo.setTimeResourceAddedRef(now);
		if (_resourceInfo.getTimeResourceModifiedRef() == null) _resourceInfo.setTimeResourceModifiedRef(now);

		try {
			ProjectManager.addResourceInfoToFolder(_folderId, _resourceInfo);
			System.out.println(ME + "Successfully added new ResourceInfo for " + _resourceFilename);
		} catch (Exception xcp)
			{
			xcp.printStackTrace();
			System.out.println(ME + "Failed to add new ResourceInfo for " + _resourceFilename);
			}
		}	// addResourceInfoToProject

	/** */
	private void addZipEntry(ZipEntry zipEntry, InputStream is, ZipOutputStream zipOutputStream) throws Exception
		{
		// Copies until read returns -1 and leaves the input open, so a ZipInputStream source can
		// go on to its next entry.
		byte[] buf = new byte[2048];
		int n;

		// putNextEntry must come before the data, and closeEntry must follow it before the next
		// entry starts.
		zipOutputStream.putNextEntry(zipEntry);
		while ((n = is.read(buf)) >= 0)
			{
			zipOutputStream.write(buf, 0, n);
			}
		zipOutputStream.closeEntry();
		}	// addZipEntry

/**
 * Null until beginWritingResource has run.
 */
public String getTmpdir()
	{
	return _tmpdir;
	}

	/**
	 */
	public ResourceInfo getResourceInfo() 
		{
		return _resourceInfo;
		}

	/** Deletes all files and directories inside the root scratch directory, so that
	 * disk resources that were not deleted during a previous execution are removed.
	 */	
	public static void clearRootScratchDirectory() throws ResioXcp
		{
		// Every entry under the root scratch directory is deleted, whichever WriteInfo created it,
		// so parts of a write in progress would be removed too.
		String ME = "WriteInfo::clearRootScratchDirectory: ";
		// getRootScratchDirectory creates the directory if needed or throws, so the exists check
		// only returns early if it disappeared in between.
		File rootDir = getRootScratchDirectory();
		if (!rootDir.exists())
			{
			return;
			}

		String rootDirPathname = rootDir.getAbsolutePath();
		String subdirs[] = rootDir.list();
		for (int i = 0; i < subdirs.length; i++)
			{
			String subdirPathname = rootDirPathname + File.separator + subdirs[i];
			File subdir = new File(subdirPathname);
			if (subdir.isDirectory())
				{
				// Subdirectories go through the recursive delete; plain files are deleted
				// directly, and failures are only logged.
				if (!deleteDirectory(subdirPathname))
					{
					System.out.println(ME + "(" + rootDirPathname + ") failed to delete directory " + subdirPathname);
					}
				} else if (!subdir.delete())
					{
					System.out.println(ME + "(" + rootDirPathname + ") failed to delete file " + subdirPathname);
					}
			}
		}

	/** Deletes this directory recursively. */
	public static boolean deleteDirectory(String dirname)
		{
		// Deletion is depth-first because File.delete cannot remove a directory that still has
		// entries.
		String ME = "WriteInfo::deleteDirectory: ";
		System.out.println(ME + "'" + dirname + "'");
		File dir = new File(dirname);
		String files[] = dir.list();
		if (files == null)
			{
			// dir.list() returns null when the directory is already gone; nothing to delete then.
			if (dir.exists())
				{
				System.out.println(ME + "Error: Don't understand how directory " + dirname + " can exist, and yet dir.list() returned null! We won't try to remove this.");
				}
			return true;
			}
		File file;
		for (int i = 0; i < files.length; i++)
			{
			String filename = dirname + File.separator + files[i];
			file = new File(filename);
			if (file.isDirectory())
				{
				System.out.println(ME + filename + " is a directory; so delete it recursively.");
				if (!deleteDirectory(filename))
					{
					System.out.println(ME + "(" + dirname + ") failed to delete directory " + filename);
					// The first failure stops the walk and returns false, leaving the remaining
					// entries and this directory in place.
					return false;
					}
				} else
					{
					System.out.println(ME + filename + " is just a file; so just delete it.");
					if (!file.delete())
						{
						System.out.println(ME + "(" + dirname + ") failed to delete file " + filename);
						return false;
						}
					}
			}

		boolean success = dir.delete();
		if (!success) System.out.println(ME + "(" + dirname + ") failed to delete " + dirname);
		return success;
		}

	/**
	 * Synchronized, so concurrent first calls create and cache the directory only once.
	 */
	public static synchronized File getRootScratchDirectory() throws ResioXcp
		{
		String ME = "WriteInfo::getRootScratchDirectory: ";

		// Once cached, the directory is returned without checking that it still exists.
		if (_rootScratchDirectory != null) return _rootScratchDirectory;	// only create this directory once per process

		// The scratch directory is ROOT_SCRATCH_DIR_NAME directly under the server's root folder.
		_rootScratchDirectory = new File(PrivServer.getPrivServer().getRootFolderPath() + File.separator + ROOT_SCRATCH_DIR_NAME);
		String rootScratchDirectoryPathname = _rootScratchDirectory.getAbsolutePath();
		// A regular file with the scratch name is removed first so that a directory can be created
		// in its place.
		if (_rootScratchDirectory.exists() && !_rootScratchDirectory.isDirectory())
			{
			_rootScratchDirectory.delete();
			}
		if (!_rootScratchDirectory.exists())
			{
			if (!_rootScratchDirectory.mkdirs())
				{
				System.out.println(ME + "ERROR: Failed to create Root scratch dir " + rootScratchDirectoryPathname);
				_rootScratchDirectory = null;
				} else
					{
					System.out.println(ME + "Successfully created Root scratch dir " + rootScratchDirectoryPathname);
					}					
			} else if (!_rootScratchDirectory.isDirectory())
				{
				System.out.println(ME + "ERROR: Root scratch dir  " + rootScratchDirectoryPathname + " is " +
										 "NOT a directory, so we can't use it for copying and creating resources.");
				_rootScratchDirectory = null;
				}	
		// A failure resets the cache to null, so the next call retries from scratch instead of
		// returning a bad directory.
		if (_rootScratchDirectory == null)
			{
			throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, rootScratchDirectoryPathname);
			}
		return _rootScratchDirectory;
		}

	/** Creates a directory with the specified name (or name(n) if taken) next to a new temporary directory;
	 * returns the temporary directory itself if that fails.
	 */
	public static File createTmpDir(String dirname) throws ResioXcp
		{
		// A temp directory is created first only to find the scratch parent. The requested name
		// then gets a counter until it is free, so if "export" and "export(1)" exist the result is
		// "export(2)".
		File tmpf = createTmpDir();
		File parentDir = tmpf.getParentFile();
		String parentDirPathname = parentDir.toString();
		File dirf = new File(parentDirPathname + File.separator + dirname);
		int index = 0;
		while (dirf.exists())
			{
			dirf = new File(parentDirPathname + File.separator + dirname + "(" + ++index + ")");
			}
			
		if (dirf.mkdirs())
			{
			// On success the helper temp directory is deleted; if mkdirs fails, that temp
			// directory is returned instead.
			tmpf.delete();
			return dirf;
			}
		return tmpf;
		}
		
	/** Creates a temporary directory, retrying a few times if that fails. */
	public static File createTmpDir() throws ResioXcp
		{
		String ME = "WriteInfo::createTmpDir: ";
		int ntries = 0;
		String tmpdirname = null;
		File tmpdirf = null;
		File rootScratchDir = getRootScratchDirectory();
		while (true)
			{
			ntries++;
			try {
				if (rootScratchDir == null)
					{
					System.out.println(ME + "Must try to create tmpdir in the system's default temporary directory.");
					// createTempFile reserves a unique name as a file; deleting it and calling
					// mkdir on the same name turns the reservation into a unique directory.
					tmpdirf = File.createTempFile("cmap", ".dir");
					} else
						{
						System.out.println(ME + "Trying to create tmpdir in the cmap root folder's scratch directory " + rootScratchDir.getAbsolutePath());
						tmpdirf = File.createTempFile("cmap", ".dir", rootScratchDir);
						}
				System.out.println(ME + "Trying to create tmpdir " + tmpdirf.getAbsolutePath());
				tmpdirf.delete();
				// The result of mkdir is not checked, so the returned path is reported as created
				// either way.
				tmpdirf.mkdir();
				tmpdirname = tmpdirf.getAbsolutePath();
				if (ntries > 1)
					{
				System.out.println(ME + "Created tmpdir " + tmpdirname + " but only after " + ntries + " tries.");
				ExceptionLog.log(ME + "Created tmpdir " + tmpdirname + " but only after " + ntries + " tries.");
					} else
						{
						System.out.println(ME + "Created tmpdir " + tmpdirname + " on first try.");
						}
				break;
			} catch (IOException xcp)
				{
				xcp.printStackTrace();
				if (tmpdirname == null)
				{
				ExceptionLog.log(ME + "couldn't create tmpdir because File.createTempFile failed. numTries == " + ntries);
				} else
					{
					ExceptionLog.log(ME + "couldn't create tmpdir " + TextUtils.quote(tmpdirname) + " because File.createTempFile failed. numTries == " + ntries);
					}
				// ntries is checked after each failure, so there are at most 11 attempts with 50
				// ms pauses, and the 11th failure throws WRITE_RESOURCE_FAILED.
				if (ntries > 10)
					{
					if (tmpdirname == null)
				{
				System.out.println(ME + "couldn't create tmpdir because File.createTempFile failed " + ntries + " times.");
				} else
					{
					System.out.println(ME + "couldn't create tmpdir " + TextUtils.quote(tmpdirname) + " because File.createTempFile failed " + ntries + " times.");
					}
					throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, xcp);
					}
				try {
				Thread.sleep(50L);
				} catch (Exception ignore) { }
				}
			}
		return tmpdirf;
		}

	/**
	 * Use the following so that the tmpfiles are guaranteed to be created in the correct scratch directory.
	 */
	public static File createTmpFile(String prefix, String suffix) throws IOException
		{
		String ME = "WriteInfo::createTmpFile: ";

		File tmpf = null;
		File rootScratchDir = null;
		try {
			// Errors from the root scratch lookup are only printed, so the file falls back to the
			// system's default temporary directory.
			rootScratchDir = getRootScratchDirectory();
		} catch (Exception xcp)
			{
			xcp.printStackTrace();
			}
		if (rootScratchDir == null)
			{
			System.out.println(ME + "Must try to create tmpfile in the system's default temporary directory.");
			tmpf = File.createTempFile(prefix, suffix);
			} else
				{
				System.out.println(ME + "Trying to create tmpfile in the cmap root folder's scratch directory " + rootScratchDir.getAbsolutePath());
				tmpf = File.createTempFile(prefix, suffix, rootScratchDir);
				}
			return tmpf;
		}

	public static File createTmpFile(String suffix) throws IOException
		{
		// Uses the same "cmap" prefix as the scratch directories.
		return createTmpFile("cmap", suffix);
		}

	@Override
	public ObjectId getResourceId()
		{
		return _resourceId;
		}

	/**
	 * A value passed to the constructor wins. Otherwise the part file is inspected once and the
	 * answer is cached in _isPlaceHolderCmap, so later calls return it without reading the file
	 * again. The do/while(false) loop exists so each test can break out early.
	 */
	private boolean determineIfPlaceHolderCmap(String resourceInfoFilename)
		{
		String ME = "WriteInfo::determineIfPlaceHolderCmap: ";
		System.out.println(ME);
		File resourceInfoFile = new File(resourceInfoFilename);

		if (_isPlaceHolderCmap != null)
			{
			System.out.println(ME +
				"_isPlaceHolderCmap is already set (to " + _isPlaceHolderCmap.booleanValue() + ") so a new client must be saving this Cmap whose " +
				"destination will be " + _resourceFilename + "; its length is " + resourceInfoFile.length());
			} else
				{
				System.out.println(ME + "_isPlaceHolderCmap is not yet set; this map " + _resourceFilename + " must be from an old client; it is " + resourceInfoFile.length() + " bytes long.");

				do {
					// File does not exist so it cannot be a placeholder Cmap
					if  (!resourceInfoFile.exists())
						{
						_isPlaceHolderCmap = new Boolean(false);
						System.out.println(ME + "Since _resourceFilename " + _resourceFilename + " doesn't exist, we'll say _isPlaceHolderCmap == false.");
						break;
						}

					// Since the size on disk is large, we won't even bother deserializing the resource and checking the canvas size
					if (resourceInfoFile.length() > 2*1024)
						{
						_isPlaceHolderCmap = new Boolean(false);
						System.out.println(ME + "Since the size of _resourceFilename " + _resourceFilename + " is " + resourceInfoFile.length() + " bytes, we'll say _isPlaceHolderCmap is false.");
						break;
						}

					// The file was saved by an older client and might be Java-serialized, so deserialize it
					// and check the canvasWidth and canvasHeight
					InputStream is = null;
					ConceptMap cmap = null;
					ObjectInputStream ois = null;
					ObjectInputStream ois2 = null;

					// Any exception during reading counts as a placeholder, so a small part that
					// is not a serialized ConceptMap, such as an XML one, is reported as true.
					try {
						is = new FileInputStream(resourceInfoFile);
						ois = new ObjectInputStream(is);
						ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
						try {
							cmap = (ConceptMap)ois.readObject();
							} catch (InvalidClassException xcp)
								{
								System.out.println("IMAGEICON SVUID FIX: WriteInfo 2");
								
								try {
									is.close();
									} catch (Throwable t) { }
								
								is = new FileInputStream(resourceInfoFile);
								ois2 = new ObjectInputStream(new SerializationErrorFixer(is));
								ois2.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
								cmap = (ConceptMap)ois2.readObject(); 
								}
						// A map with no graphical rep, or with a canvas of 1 pixel or less in
						// either dimension, is a placeholder; for example, 800 by 1 counts as a
						// placeholder.
						GraphicalConceptMap gcmap = cmap.getSelectedGraphicalRepRef();
						if (gcmap == null)
							{
							_isPlaceHolderCmap = new Boolean(true);
							System.out.println(ME + "Since getSelectedGraphicalRepRef() returned null for _resourceFilename " + _resourceFilename + " we'll say _isPlaceHolderCmap is true.");
							} else if (gcmap.getCanvasWidth() <= 1 || gcmap.getCanvasHeight() <= 1)
								{
								_isPlaceHolderCmap = new Boolean(true);
								System.out.println(ME + "Since canvas width == " + gcmap.getCanvasWidth() + " and canvas height ==  " + gcmap.getCanvasHeight() + " for " + _resourceFilename + " we'll say _isPlaceHolderCmap is true.");
								} else
									{
									_isPlaceHolderCmap = new Boolean(false);
									System.out.println(ME + "Since getSelectedGraphicalRepRef() returned non-null for _resourceFilename " + _resourceFilename + " we'll say _isPlaceHolderCmap is false.");
									}
						} catch (Exception xcp)
							{
							_isPlaceHolderCmap = new Boolean(true);
							xcp.printStackTrace();
							System.out.println(ME + "Failed to instantiate an nlk.base.ConceptMap from file " + _resourceFilename + ". It is very small (" + resourceInfoFile.length() + " bytes); assume it's empty and generate the default empty cmap thumbnail; we'll say _isPlaceHolderCmap is true.");
							}
						finally {
							// ois2 is non-null only after a retry; each close is wrapped
							// separately so a null stream does not skip the others.
							try { ois.close(); } catch (Throwable t) { }
							try { ois2.close(); } catch (Throwable t) { }
							try { is.close(); } catch (Throwable t) { }
							}
			} while (false);
			}

		System.out.println(ME + "_isPlaceHolderCmap == " + _isPlaceHolderCmap.booleanValue() + " for " + _resourceFilename);
		// The cached Boolean is unboxed; every path above sets it before this line.
		return _isPlaceHolderCmap;
		}	// end of determineIfPlaceHolderCmap


	/**
	 * Field initializers run when each instance is built, so these server settings are fixed for
	 * the life of that WriteInfo.
	 */
	private boolean _generateThumbnails = PrivServer.getPrivServer().generateThumbnails();
	private boolean _useCmapImageService = PrivServer.getPrivServer().useCmapImageService();

	private boolean _saveAsXML = PrivServer.getPrivServer().saveAsXML();
	private boolean _verifyXML = PrivServer.getPrivServer().verifyXML();

	/**
	 * Absolute path of this instance's scratch directory, set once by beginWritingResource.
	 */
	private String _tmpdir;
	private ObjectId _resourceId;
	private ObjectId _folderId;
	private ResourceInfo _resourceInfo;
	private Hashtable _contentTypesSaved;	// Hashtable: {key = partname, value = contentType}
	private Hashtable _numBytes;				// Hashtable: {key = partname, value = number of bytes written to the part file}
	private Hashtable _timeToWritePart;		// Hashtable: {key = partname, value = write time accumulated for the part}
	/**
	 * Three-state flag: null means undecided until determineIfPlaceHolderCmap computes and stores
	 * true or false.
	 */
	private Boolean _isPlaceHolderCmap;

	// Running totals passed on to SharedInfo:
	private int _totalBytesWritten = 0;
	private long _totalWriteTime = 0;

	private boolean _existingResourceFileIsMultipart = false;	// true if the existing resource file is in Zip format
	/**
	 * Set only in doneWritingResource: true means the parts were zipped, false means a single part
	 * file replaced the destination.
	 */
	private boolean _resultingResourceFileIsMultipart = false;

	public static final String ROOT_SCRATCH_DIR_NAME = ".temp";
	/**
	 * Absolute destination path of the resource file, fixed by the constructor.
	 */
	public String _resourceFilename;
	public String _parentPathname;

	/**
	 * Shared by all instances and filled lazily by getRootScratchDirectory.
	 */
	public static File _rootScratchDirectory;

	/**
	 * This can only switch XML conversion on; passing false keeps the configured value.
	 */
	public void forceSaveAsXml(boolean force)
		{
		_saveAsXML = force || _saveAsXML;
		}
	}	// end of WriteInfo
