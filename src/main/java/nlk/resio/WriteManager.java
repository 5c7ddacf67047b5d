package nlk.resio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import nlk.base.ExtDate;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;

//*************************************************************************************************
/**
 * WriteManager.java is a static class which maintains information about which resources are
 * and have been written or modified.  It is responsible for assigning WriteTokens which are used
 * by other classes to reference write_infos for given resources.
 * <p>
 * The write/modify process works like this:
 * <ol type="1">
 * <li> An expert (outside resIO) calls beginWritingResource(, ,) to indicate needed write access
 * to a specified resource.
 * <li> This class (WriteManager) creates and enters a WriteInfo or (TempWriteInfo) object into a
 * hashtable of resources to write or modify indexed by WriteToken.  The WriteToken becomes the result
 * of the calling routine.
 * <li> This WriteToken (or a copy of it) is passed around to anyone who may wish to write part(s)
 * of the resource, and multiple writePart() calls may be made using this WriteToken.
 * <li> When the write of a resource is completed, the expert then calls doneWritingResource()
 * or doneReplacingResource() to indicate that the updated parts are final.
 * <li> When the specified write has completed, the specific WriteInfo object associated with
 * that WriteToken is then removed from the hashtable of write_infos.
 * </ol>
 */
//*************************************************************************************************
public class WriteManager
{
	/**
     * Issues a WriteToken allowing the caller to write the specified resource, which is not a placeholder cmap.
     */
	//---------------------------------------------------------------------------------------------
    public static WriteToken beginWritingResource (ObjectId folderId, ResourceInfo resourceInfo) 
              		throws ResioXcp
    {
		// Default: the resource written is not a placeholder cmap.
		return beginWritingResource (folderId, resourceInfo, new Boolean (false)); 
        // false=not a placeholder cmap
    } // beginWritingResource (folderId, resourceInfo)

    //---------------------------------------------------------------------------------------------
    /**
     * Issues a WriteToken allowing the caller to write the specified resource, updating the
     * time modified of an existing resource.
     */
    //---------------------------------------------------------------------------------------------
    public static WriteToken beginWritingResource (ObjectId folderId, ResourceInfo resourceInfo,
                                                   Boolean isPlaceHolderCmap)
                throws ResioXcp
    {
		// By default, writing an existing resource refreshes its modified time.
		return beginWritingResource (folderId, resourceInfo, isPlaceHolderCmap, true); 
        // true=update time modified
	} // beginWritingResource(, , )
	
    //---------------------------------------------------------------------------------------------
    /**
     * Called when a resource is to be created.  It is passed a folderId (where the resource
     * is to be created, and a ResourceInfo is which typically contains a particular ResourceId) 
     * or an "expert" (prop list) and then it creates a WriteInfo (or subclass thereof)
     * which is stuffed into a Hashtable of WriteInfos, which becomes the "return value".
     * However, the return value is actually a WriteToken which uniquely identifies
     * the WriteInfo in the table.  This WriteToken may be used to delete the associated
     * WriteInfo (by another call or by the controlling/creating thread).
     * <p>
     * A ResioXcp is thrown if a resourceId already exists for an object in the specified
     * folder with the same name and mimeType (determined by a call to
     * <code>findResourceInfoByNameAndMIMEType</code>.  Also see 
     * <code>checkForConflictingNameAndMIMEType</code>).
     */
    //---------------------------------------------------------------------------------------------
    public static WriteToken beginWritingResource (ObjectId folderId, 
                                                   ResourceInfo resourceInfo,
                                                   Boolean isPlaceHolderCmap, 
										           boolean updateTimeResModified)
                throws ResioXcp
    {
    	// Default: saving as XML is not forced.
    	return beginWritingResource (folderId, resourceInfo, isPlaceHolderCmap, updateTimeResModified, false);
    }
    /**
     * @param folderId folder in which a new resource is created
     * @param resourceInfo info of the resource to write
     * @param isPlaceHolderCmap whether the cmap is a placeholder; null to find out from its cmap part
     * @param updateTimeResModified if true will update the time modified of an existing resource
     * @param asXml if true forces saving as xml
     * @return WriteToken
     * @throws ResioXcp
     */
    public static WriteToken beginWritingResource (ObjectId folderId, 
            ResourceInfo resourceInfo,
            Boolean isPlaceHolderCmap, 
            boolean updateTimeResModified,
            boolean asXml) 
            throws ResioXcp
    {
        String mthsig = "WM::beginWritingResource: ";
        //-----------------------------------------------------------------------------------------
        ObjectId resourceId = resourceInfo.getResourceId();
        System.out.println (mthsig + "folderId " + folderId 
                + " resourceInfo._resourceId " + resourceId);
        
        boolean bIsURL = IOUtils.isURL(resourceId);
        ObjectId parentFolderId = ProjectManager.getParentIdNoXcp(resourceId);
        
        // A URL id, or an id that already has a parent folder, is treated as an existing resource
        // and modified. Only an id with no parent takes the create path, which needs folderId.
        if (bIsURL || parentFolderId != null)
        { // resourceId already exists; must modify it!
            System.out.println(mthsig+"resourceId "+resourceId+" already exists for "+
                resourceInfo.getResourceName());
            // -- insure "modified" cache entry always uptodate.
            ExtDate now = new ExtDate();
            if (updateTimeResModified)
                resourceInfo.setTimeResourceModifiedRef (now);
            // -- initiate the modify process...
            return beginWritingExistingResource (resourceInfo, isPlaceHolderCmap, asXml);
        }
        else if (folderId == null)
            throw new ResioXcp (39, resourceId.toString());
        else
        { // folderId is valid and resourceId NOT exists
            System.out.println(mthsig+"resourceId "+resourceId+" doesn't exist yet. "+
                "Must create "+resourceInfo.getResourceName());
            // -- check to first insure no same name/mtype resources exist in this folder
            checkForConflictingNameAndMIMEType(folderId, resourceInfo);
            // -- initiate the creation process...
            return beginWritingNewResource(folderId, resourceInfo, isPlaceHolderCmap, asXml);
        } 
    } // beginWritingResource(, , , ) 
	
    //---------------------------------------------------------------------------------------------
    /**
     * Called when a resource that already exists is to be modified.  A new WriteInfo
     * is made and stuffed into a Hashtable of WriteInfos and associated with
     * a unique WriteToken  This WriteToken  may be used to delete the
     * associated WriteInfo (by another call or by the controlling/creating thread).
     * <p>
     * A ResioXcp is thrown if the resource is currently being saved or modified, or if the
     * existing resource has a different name.
     */
    //---------------------------------------------------------------------------------------------
	public static WriteToken beginWritingExistingResource (ResourceInfo resourceInfo,
														   Boolean isPlaceHolderCmap)
			   throws ResioXcp
	{
		// Same as the three-argument form with saving as XML not forced.
		return beginWritingExistingResource(resourceInfo, isPlaceHolderCmap, false);
	}
    
	//---------------------------------------------------------------------------------------------
	public static WriteToken beginWritingExistingResource (ResourceInfo resourceInfo,
														   Boolean isPlaceHolderCmap,
														   boolean asXml)
            throws ResioXcp
	{
        String mthsig = "WM::beginWritingExistingResource: ";
        //-----------------------------------------------------------------------------------------
        System.out.println (mthsig + "resourceInfo._resourceId " + resourceInfo.getResourceId());
        
        TempWriteInfo existingTempWriteInfo = null;
        synchronized (_writeInfos) {
            Iterator i = _writeInfos.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry)i.next();
                BaseWriteInfo writeInfo = (BaseWriteInfo)entry.getValue();
                // Stale entries are pruned while scanning, so an abandoned token cannot block its
                // resource for ever. A TempWriteInfo counts as stale after 10 seconds.
                if (writeInfo.tooOld())
                {
                    // -- remove too old writeinfos
                    i.remove();           
                }
                else if (resourceInfo.getResourceId().equals(writeInfo.getResourceId()))
                {
                    // A temporary reservation is worth waiting for. A real WriteInfo means a write
                    // is under way, so that case fails immediately.
                    if (writeInfo instanceof TempWriteInfo)
                    {
                        existingTempWriteInfo = (TempWriteInfo)writeInfo;
                        break;
                    }
                    else
                        throw new ResioXcp (51, 
                            "Resource is currently being saved, please try again later");
                }
            }
        }
        // A live TempWriteInfo for this id means another thread is between reserving and
        // registering. Wait for its release, and refuse if it does not come within the remaining
        // delay.
        if (existingTempWriteInfo != null && !existingTempWriteInfo.waitForTempDelay())
            throw new ResioXcp (51, 
                "Resource is currently being modified, please try again later");
        
        // Reserve the id before the ProjectManager lookup, so a concurrent call for the same id
        // finds a TempWriteInfo and waits rather than racing this one. Throws 51 if any live entry
        // for the id appeared since the scan above.
        WriteToken tempToken = getTemporaryWriteToken(resourceInfo.getResourceId());
        boolean removeTempToken = true;

        try
        {
            ResourceInfo resInfo = ProjectManager.getResourceInfo(resourceInfo.getResourceId());
            if (resInfo != null)     // if resource info exists
            {
                if (!resInfo.getResourceName().equals(resourceInfo.getResourceName()))
                    throw new ResioXcp (0,
                        "A Cmap with this resourceID already exists with a different name ("
                        +resInfo.getResourceName()+")");
            }
            else
                System.out.println(mthsig + "WARNING: existing resourceInfo doesn't exist, "
                    +"this should not be...");

        
        // The temporary entry is swapped for the real WriteInfo under one lock, so the id is never
        // unreserved in between. The swap drops the temp entry without calling done(), so a thread
        // waiting on it gets false when its wait ends and reports the resource as being modified.
        synchronized (_writeInfos) {
        	_writeInfos.remove(tempToken);
        	// From here the finally block must not remove or signal the temp token, because it is
        	// already gone.
        	removeTempToken = false;
                WriteInfo writeInfo = new WriteInfo (null, resourceInfo, isPlaceHolderCmap); 
                writeInfo.forceSaveAsXml(asXml);
                writeInfo.beginWritingResource();
            WriteToken writeToken = new WriteToken();
            _writeInfos.put (writeToken, writeInfo);
                return writeToken;
        } 
        }
        finally
        {
            // Reached when the lookup or the name check throws. This frees the reservation and
            // wakes any thread blocked in waitForTempDelay.
            if (removeTempToken)
                removeTempWriteToken(tempToken);
        }
    } // beginWritingExistingResource (,)
	
    //---------------------------------------------------------------------------------------------
    /**
     * Called when a resource is to be created.  It is passed a folderId (where the resource
     * is to be created, and the resourceInfo resourceId.  It then creates a WriteInfo (or subclass
     * thereof) which is stuffed into a Hashtable of WriteInfos, and associated with a unique WriteToken 
     * which becomes the "result" of the calling routine.  This WriteToken may be used to 
     * delete the associated WriteInfo (by another call or by the controlling/creating thread).
     */
    //---------------------------------------------------------------------------------------------
	public static WriteToken beginWritingNewResource (ObjectId folderId, 
													  ResourceInfo resourceInfo,
													  Boolean isPlaceHolderCmap)
			   throws ResioXcp
	{
		// Same as the four-argument form with saving as XML not forced.
		return beginWritingNewResource(folderId, resourceInfo, isPlaceHolderCmap, false);
	}
    
	//---------------------------------------------------------------------------------------------
	public static WriteToken beginWritingNewResource (ObjectId folderId, 
													  ResourceInfo resourceInfo,
													  Boolean isPlaceHolderCmap,
													  boolean asXml)
            throws ResioXcp
	{
		String mthsig = "WM::beginWritingNewResource: ";
	    //-----------------------------------------------------------------------------------------
        System.out.println (mthsig + "resourceInfo._resourceId " + resourceInfo.getResourceId());
		
        // Unlike the existing-resource path, this does not scan _writeInfos or reserve the id.
        WriteInfo writeInfo = new WriteInfo (folderId, resourceInfo, isPlaceHolderCmap);
		writeInfo.forceSaveAsXml(asXml);
		writeInfo.beginWritingResource();
        WriteToken writeToken;
        synchronized (_writeInfos) {
        	_writeInfos.put (writeToken = new WriteToken(), writeInfo);
    	}

        return writeToken;
    } // beginWritingNewResource (, , )

    //*********************************************************************************************
    /**
     * Called when a resource is to be replaced.  It is passed a resourceInfo and the id of the
     * resource to replace, and then it deletes the old resource
     * and creates a new WriteInfo (or subclass thereof) which is stuffed into a Hashtable of
     * WriteInfos, and associated with a WriteToken which becomes the "result" of the calling routine.
     * This WriteToken may be used to delete the associated WriteInfo (by another call or by the
     * controlling/creating thread).
     * <p>
     * This process is similar to a modify, except that there will be no prior version when we
     * commit.  This routine does not perform any locking - doneReplacingResource must also be
     * called to bring closure to this process.
     */
    //---------------------------------------------------------------------------------------------
    public static WriteToken beginReplacingResource (ResourceInfo resourceInfo,
												     ObjectId oldResourceId)
    		   throws ResioXcp
	{
		// By default, a replacement is not a placeholder cmap.
		return beginReplacingResource(resourceInfo, oldResourceId, new Boolean(false));
	}
    
	//---------------------------------------------------------------------------------------------
	public static WriteToken beginReplacingResource (ResourceInfo resourceInfo,
													 ObjectId oldResourceId,
												     Boolean isPlaceHolderCmap)
		   throws ResioXcp
	{
		System.out.println("WM::beginReplacingResource: ");
		// the replacing resource is written into the folder of the old resource
		ObjectId newFolderId = ProjectManager.getParentId(oldResourceId);
		// The new resource takes over the old id. newFolderId is read before the delete below,
		// while the old resource still has a parent.
		resourceInfo.setNewResourceId(oldResourceId);
		PrivServer.getPrivServer().deleteResourceFromFolder(oldResourceId); 
        // delete old resource
		return beginWritingResource (newFolderId, resourceInfo, isPlaceHolderCmap);
	} // beginReplacingResource (, , )

    //---------------------------------------------------------------------------------------------
    // writePart
    //---------------------------------------------------------------------------------------------
    public static void writePart (WriteToken writeToken, String partName,
                                  String contentType, Object data)
            throws ResioXcp
    {
        //-----------------------------------------------------------------------------------------
        System.out.println("WM::writePart: "+
            "(writeToken=="+writeToken+", "+
            "partName=="+partName+", "+
            "contentType=="+contentType+", "+
            "data=="+data+")");
        WriteInfo writeInfo;
        
        synchronized(_writeInfos) {
        
        // The lock covers only lookup and expiry. The part itself is written outside it, so slow
        // writes do not block other tokens.
        writeInfo = (WriteInfo) _writeInfos.get (writeToken);
        if (writeInfo == null) 
            throw new ResioXcp (63, "writePart");
        else if (writeInfo.tooOld())
        {
            // An expired token is dropped and reported with the same error as an unknown one.
            _writeInfos.remove (writeToken);
            throw new ResioXcp (63, "writePart");
        }

        }

            // serializable objects are written as their serialized bytes
            if (!(data instanceof byte[]) && !(data instanceof InputStream))
            {
                // A Serializable object that is neither byte[] nor InputStream is replaced by its
                // Java-serialized bytes. Any other object matches neither branch below and writes
                // nothing.
                if (data instanceof Serializable)
                {
                    try {
                        // 4096 is only the initial capacity; the buffer grows as needed.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(4096);
                        ObjectOutputStream outPutObjectStream = new ObjectOutputStream(outputStream);
                        outPutObjectStream.writeObject(data);
                        try {
                        	// A failed flush is ignored, and whatever bytes reached the buffer are
                        	// still used.
                        	outPutObjectStream.flush();
                        } catch (Exception ex1)
                        {
                        	// do nothing
                        }
                        data = outputStream.toByteArray();
                    } catch (Exception ex)
                    {
                        // If serialization fails, nothing is written and the write fails.
                        ex.printStackTrace();
                        throw new ResioXcp (ResioXcp.WRITE_RESOURCE_FAILED, ex);
                    }
                }
            }            
            if (data instanceof byte[])
                writeInfo.writePart (partName, contentType, (byte[])data);
            else if (data instanceof InputStream)
            {
                writeInfo.writePart (partName, contentType, (InputStream) data);
            }
    } // writePart()


    public static class TempWriteInfo extends BaseWriteInfo
    {
        private ObjectId _resourceId;
        /**
         * Milliseconds a waiter may spend in waitForTempDelay, measured from _lastAccessTime; 3000
         * is 3 seconds.
         */
        private int _maxWaitTime = 3000;
        private static final int SECONDS = 1000;
        private boolean _done = false;
        public TempWriteInfo(ObjectId resourceId)
        {
            _resourceId = resourceId;
        }
        
        public boolean tooOld()
        {
            // 10 * 1000 = 10000 ms before a temporary reservation is pruned as stale.
            return tooOld(10*SECONDS);
        }

        public ObjectId getResourceId()
        {
            return _resourceId;
        }
        
        /**
         * Setting the flag under the monitor makes it visible to a thread returning from wait().
         */
        public synchronized void done()
        {
            // tell the threads it can proceeed
            _done = true;
            notifyAll();
        }
        public synchronized boolean waitForTempDelay()
        {
            if (_done)
                return true;
            // Remaining wait is the 3000 ms budget minus the time since _lastAccessTime. For
            // example, 1200 ms elapsed gives an 1800 ms wait. At 3000 ms or more it returns false
            // at once without waiting.
            long waitTime = _maxWaitTime - (System.currentTimeMillis() - _lastAccessTime);
            if (waitTime > 0)
            {
                try {
                    // Returns on notifyAll from done(), on timeout, or on a spurious wakeup. There
                    // is no loop, so _done alone decides the result.
                    wait(waitTime);
                    // could be interrupted or time running out...
                    return _done;
                    
                } catch (InterruptedException e) {
                    System.out.println("waitForTempDelay: interrupted, continuing...");
                    return _done;
                }
            }
            return false;
        }

    } // inner class TempWriteInfo
    
    //---------------------------------------------------------------------------------------------
    // ResourceId
    //---------------------------------------------------------------------------------------------
    public static ObjectId getResourceId (WriteToken writeToken)
    {
        WriteInfo writeInfo;

        // No explicit lock is needed because Hashtable.get locks the same monitor that the
        // synchronized blocks use. Explicit blocks are only needed for iteration and for
        // multi-step sequences. Returns null for an unknown token.
        writeInfo = (WriteInfo) _writeInfos.get (writeToken);
        if (writeInfo == null) return null;
        else return writeInfo.getResourceId();
    } // getResourceId()

    //---------------------------------------------------------------------------------------------
    // doneWritingResource
    //---------------------------------------------------------------------------------------------
    public static ResourceInfo doneWritingResource (WriteToken writeToken,
                                                    Hashtable resourceInfoProps)
            throws ResioXcp
    {
        String mthsig = "WM::doneWritingResource: ";
        //-----------------------------------------------------------------------------------------
        System.out.println (mthsig);
        ResourceInfo resourceInfo;
        WriteInfo writeInfo;

        writeInfo = (WriteInfo) _writeInfos.get (writeToken);
        if (writeInfo == null) 
            throw new ResioXcp (63, 
                                "doneWritingResource");
        // If the resource file already exists, the write is completed as a replace, and that path
        // removes the token.
        if (ProjectManager.resourceFileExists(writeInfo.getResourceId()))
            return doneReplacingResource(writeToken, resourceInfoProps);
        // The token is removed only after a successful finish. If this throws, the entry stays in
        // the table.
        resourceInfo = writeInfo.doneWritingResource (resourceInfoProps);
        synchronized (_writeInfos) {
        	_writeInfos.remove (writeToken);
        }
        return resourceInfo;
    } // doneWritingResource()
      
    //---------------------------------------------------------------------------------------------
    // doneReplacingResource
    //---------------------------------------------------------------------------------------------
    public static ResourceInfo doneReplacingResource (WriteToken writeToken,
                                                    Hashtable resourceInfoProps)
            throws ResioXcp
    {
        String mthsig = "WM::doneReplacingResource: ";
        //-----------------------------------------------------------------------------------------
        System.out.println (mthsig);
        ResourceInfo resourceInfo;
        WriteInfo writeInfo;

        writeInfo = (WriteInfo) _writeInfos.get (writeToken);
        if (writeInfo == null) 
            throw new ResioXcp (63, 
                                "doneReplacingResource");
        // If this throws, the token stays registered.
        resourceInfo = writeInfo.doneReplacingResource (resourceInfoProps);
        synchronized (_writeInfos) {
        	_writeInfos.remove (writeToken);
        }
        return resourceInfo;
    } // doneReplacingResource()
    
    //---------------------------------------------------------------------------------------------
    /**
     * Throws a ResioXcp if a resource exists within in the folder with the
     * same name and MIMEType.
     */
    //---------------------------------------------------------------------------------------------
    public static void checkForConflictingNameAndMIMEType (ObjectId folderId, 
			ResourceInfo resourceInfo)
			throws ResioXcp
	{
        System.out.println(
            "WM::checkForConflictingNameAndMIMEType: "+
            "(folderId "+folderId+", "+
            "resourceInfo._resourceId "+resourceInfo.getResourceId()+")");
        
        ResourceInfo existResInfo =
            findResourceInfoByNameAndMIMEType
                (folderId, resourceInfo.getResourceName(), resourceInfo.getResourceMIMETypeRef());
            
        if (existResInfo != null)
            throw new ResioXcp (37, existResInfo.getResourceId().toString());
    } // checkForConflictingNameAndMIMEType (folderId, resourceInfo)

    //---------------------------------------------------------------------------------------------
    /**
     * Finds the first resource (if any) in a folder with the specified name and mimeType
     * within the list of resources of the folder's project; if not found,
     * returns null.  The name is compared ignoring case.
     */
    //---------------------------------------------------------------------------------------------
    public static ResourceInfo findResourceInfoByNameAndMIMEType
                    (ObjectId folderId, String resourceName, MIMEType resourceMIMEType) 
                throws ResioXcp
	{
            // Searches every resource of the folder's project, not only the folder itself. Names
            // are compared ignoring case, MIME types exactly, and the first match wins.
            for (Enumeration e = ProjectManager.getProject (folderId).getResourceInfoRefs();
                e.hasMoreElements();)
            {
                ResourceInfo resourceInfo = (ResourceInfo) e.nextElement();
                if (resourceInfo.getResourceName().equalsIgnoreCase (resourceName) &&
                    resourceInfo.getResourceMIMETypeRef().equals (resourceMIMEType))
                    return resourceInfo;
            }
            return null;
    } // findResourceInfoByNameAndMIMEType (folderId, name, mimeType)

    
    //----------------------[Static Data]--------------------------------------------------------
    public static Hashtable<WriteToken, BaseWriteInfo> _writeInfos = 
    	new Hashtable <WriteToken, BaseWriteInfo> (); // Key:WriteToken, Val:BaseWriteInfo

	    /**
	     * Reserves the resource with a temporary write info; throws a ResioXcp if the
	     * resource is already being written.  Returns null for a null resourceId.
	     */
	    //---------------------------------------------------------------------------------------------
	    public static WriteToken getTemporaryWriteToken(ObjectId resourceId) throws ResioXcp
	    {
	    	// A null id reserves nothing.
	    	if (resourceId==null)
	    		return null;
	    	
	    	WriteToken tempWriteToken = null;
	    	synchronized (_writeInfos)
	    	{	    	
	            Iterator i = _writeInfos.entrySet().iterator();
	            while (i.hasNext())
	            {
	                Map.Entry entry = (Map.Entry)i.next();
	                BaseWriteInfo writeInfo = (BaseWriteInfo)entry.getValue();
	                if (writeInfo.tooOld())
	                {
	                    // -- remove too old writeinfos
	                    i.remove();           
	                }
	                else if (resourceId.equals(writeInfo.getResourceId()))
	                {
	                    // Any live entry for the id, temporary or real, blocks a new reservation.
	                    throw new ResioXcp (51, 
	                        "Resource is currently being saved, please try again later");
	                }
	            }
	            tempWriteToken = new WriteToken();
	            TempWriteInfo tempWriteInfo = new TempWriteInfo(resourceId);
	            _writeInfos.put(tempWriteToken, tempWriteInfo);
	        }
	    	return tempWriteToken;
	    }
	    
	    public static void removeTempWriteToken(WriteToken tempWriteToken)
	    {
	    	BaseWriteInfo writeInfo;
	    	synchronized (_writeInfos)
	    	{
		    	// Removal happens before done(), so a woken waiter that retries does not find this
		    	// entry again.
		    	writeInfo = _writeInfos.remove(tempWriteToken);
	    	}
	    	if (writeInfo instanceof TempWriteInfo)
	    	{
	    		((TempWriteInfo)writeInfo).done();
	    	}
	    }
	    
}// end WriteManager class
//*************************************************************************************************
