/*
 * Runs a background worker thread that takes thumbnail requests from ThumbnailList one at a time
 * and hands PrivServer a thumbnail bounded by 128x128 for each resource. Each request resolves the
 * resource's path and MIME type. Video is first turned into a single JPEG frame with ffmpeg, and a
 * concept map into a JPEG from a stored part. The image is then shrunk by the external imgman
 * program, with a retry on a temporary copy and a last fallback to ImageUtils. Every timed step is
 * bracketed by startTimer and cancelTimer on the shared Alarm, and _imgmanProcess holds the
 * running imgman so that error paths and a shutdown hook can destroy it.
 */
package nlk.util;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.WriteInfo;

import us.quadenia.util.ImageUtils;

/**
 * Runnable whose run loop is the worker. The String constructor starts it on its own thread, while
 * the int constructor builds an instance with no thread, no Alarm and no environment, which main
 * uses to try the video frame grab alone.
 */
public class ThumbnailGenerator implements Runnable {

   /**
    * Starts nothing, so _alarm, _envp and _javaTmpdir stay null. startTimer and cancelTimer then
    * do nothing, and child processes inherit the JVM's environment.
    */
   public ThumbnailGenerator (int startProcess) {
   }

   /**
    * Delegates to the String constructor, so the worker thread is named "Thumbnail-Generator".
    */
   public ThumbnailGenerator () {
	   this("Thumbnail-Generator");
   }
   public ThumbnailGenerator (String name)
   {
      String logPrefix = "GregTG::<init>: ";

      // set before the thread starts: its run cleans out this folder first
      Properties props = System.getProperties ();
      _javaTmpdir = props.getProperty ("java.io.tmpdir");

      // _runner is also the thread that startTimer passes to the Alarm, so it has to be this
      // worker thread.
      _runner = new Thread (this, name);
      // MIN_PRIORITY is 1, so the worker runs at priority 2.
      _runner.setPriority (Thread.MIN_PRIORITY+1);
      _runner.start ();
   }

   /**
    * Makes two cleanup steps. If an imgman path is given, it runs it with no arguments and waits
    * for it; then it deletes every file whose name starts with "imageio" from the JVM temp
    * directory. A failure of the imgman call is only logged and does not stop the file sweep.
    */
   private void cleanOutTempFiles (String executable, String[] envp) {

      String logPrefix = "GregTG::cleanOutTempFiles: ";

      if (executable != null) {

          // call imgman to see if it will delete some unnecessary temp files.
          try {
              String[] args = new String[1];
              args [0] = _executable;
              Process ip = _runtime.exec (args, envp);
              // Both output streams are drained on daemon threads without printing, so the child
              // cannot stall on a full pipe while waitFor blocks.
              new ThumbnailGenerator.StreamGobbler (ip.getErrorStream (), ""+_thmbNum, false);
              new ThumbnailGenerator.StreamGobbler (ip.getInputStream (), ""+_thmbNum, false);
              System.out.println (logPrefix+"Making the cleanup call to imgman to delete temp files that look like \"magick*\" and calling waitFor.");
              // No Alarm is armed around this call, so it has no time limit.
              int ret = ip.waitFor ();
              System.out.println (logPrefix+"Cleanup call to imgman returned "+ret);
          }
          catch (Throwable t) {
              System.out.println (logPrefix+"Didn't expect this simple extra call to imgman to cause any problems, but it generated an exception.");
              t.printStackTrace ();
          }
       }

       File javaTmpDir = new File (_javaTmpdir);
       // A missing temp directory only skips the sweep; the imgman call above has already run.
       if (!javaTmpDir.exists ())
           return;

       // Get the array of files in the java temp directory
       File [] javaTmpFiles = javaTmpDir.listFiles ();
       for (int i=0; i<javaTmpFiles.length; i++) {
           String name = javaTmpFiles[i].getName ();
           // The prefix test comes first, so only matching files are deleted; a failed delete is
           // logged with the file size and the sweep goes on.
           if (name.startsWith ("imageio") && !javaTmpFiles[i].delete ()) {
               System.out.println (logPrefix+"Could not delete temp file "+name+" of size "+ javaTmpFiles[i].length ());
           }
       }
   }

   /**
    * Sets up the imgman command and environment, clears old temp files, starts the Alarm, then
    * loops forever, one request per pass. Each continue jumps to the loop top, where the previous
    * request's pending flag is cleared and its temp files are deleted, so early exits need no
    * cleanup of their own. Any Throwable from one request is caught at the bottom, so the loop
    * survives it.
    */
   public void run()
   {
     String logPrefix = "GregTG::run: ";

     // On JVM exit the hook destroys an imgman process that is still running.
     Runtime.getRuntime().addShutdownHook(new Thread() {
       public void run() {
         try {
           terminateImageProcessing();
         }
         catch (Throwable t) {
           t.printStackTrace ();
         }
       }
     });

     _clientIdKeyExists = (PrivServer.getAppSettings() != null && PrivServer.getAppSettings().get ("client.id") != null);

     Properties props = System.getProperties ();
     String userDir = props.getProperty ("user.dir");

     // isMac is used only to leave the PDF page suffix off on macOS.
     String os = System.getProperties().getProperty("os.name").toLowerCase();
     boolean isMac = (os.indexOf("mac") != -1);

     // imgman is looked for in the working directory. With the plain name, the environment points
     // the library paths and MAGICK_HOME at the parent of that directory; for example, user.dir
     // /app/bin gives LD_LIBRARY_PATH=/app/lib and MAGICK_HOME=/app.
     _executable = userDir + File.separator + "imgman";
     _envp = new String [3];
     File upDir = new File (userDir);
     _envp [0] = "LD_LIBRARY_PATH="+upDir.getParent()+File.separator+"lib";
     _envp [1] = "DYLD_LIBRARY_PATH="+upDir.getParent()+File.separator+"lib";
     _envp [2] = "MAGICK_HOME="+upDir.getParent()+"";

     File f = new File (_executable);
     if (!f.exists()) {
         // With the .exe name the environment array is dropped, so the child inherits the JVM's
         // environment.
         _executable = userDir+File.separator+"imgman.exe";
         _envp = null;
         f = new File (_executable);
         if (!f.exists ()) {
             // With neither file present, no imgman call is made anywhere. Each request goes
             // straight to the ImageUtils fallback, and cleanOutTempFiles only sweeps the temp
             // directory.
             _executable =  null;
         }
     }

     System.out.println (logPrefix+"_executable == "+_executable);

     if (_executable == null) {
         System.out.println (logPrefix+"WARNING: There is no executable for \"imgman\" or \"imgman.exe\"");
     }


     if (_envp == null) {
         System.out.println (logPrefix+"_envp == null");
     }
     else {
         System.out.println (logPrefix+"_envp == ");
         for (int i=0; i<_envp.length; i++) {
             System.out.println (logPrefix+"   "+_envp[i]);
         }
     }

     // Clear out temp files left behind by earlier image processing.
     cleanOutTempFiles (_executable, _envp);

     System.out.println (logPrefix+"Instantiating Alarm");
     // The Alarm is created only here; before this line startTimer and cancelTimer do nothing.
     _alarm = new Alarm ();
     _alarm.start ();
     Thread.yield();

     System.out.println (logPrefix+"Instantiated Alarm and started alarm. Calling ThumbnailList.getInstance()");
     _thumbnailList = ThumbnailList.getInstance ();

     System.out.println (logPrefix+Thread.currentThread()+" has started.");

     ObjectId thmbId = null;
     File tmpSrcFile = null;
     File tmpFile = null;

     while (true) {

       // thmbId still holds the previous pass's resource, so its pending-thumbnail mark is cleared
       // here whether that pass succeeded, skipped or threw.
       if (thmbId != null)
         try {
           ProjectManager.setPendingThumbnail (thmbId, false);
         }
         catch (Throwable t) {
           t.printStackTrace ();
         }
      // When there is no pending work, clean up temp files.
      if (_thumbnailList.stackEmpty ()) {
          // The full cleanup, including an imgman call, runs on every pass that finds the stack
          // empty.
          System.out.println (logPrefix+"The thumbnail stack is empty,"+
                              " so we will sleep for "+IMGMAN_RECOVERY_TIME+" ms. and then"+
                              " try to get rid of any temp files mistakenly left behind by the image processing routines.");
          cleanOutTempFiles (_executable, _envp); // try to clean out any temp files that were left behind by the image processing routines.
      }

      // The previous pass's temp files are deleted only now that it is done with them. tmpSrcFile
      // may be a video frame, a concept-map JPEG or a copy of the source.
      if (tmpSrcFile != null && tmpSrcFile.exists ()) {
            if (!tmpSrcFile.delete ())
                System.out.println (logPrefix+"Error: Couldn't delete temporary srcFile "+tmpSrcFile.getAbsolutePath ());
      }
      if (tmpFile != null && tmpFile.exists ()) {
            if (!tmpFile.delete ())
                System.out.println (logPrefix+"Error: Couldn't delete temporary dstFile "+tmpFile.getAbsolutePath ());
      }
      // Reset so that a pass which exits early does not carry the last pass's file references.
      tmpSrcFile = null;
      tmpFile = null;

      // Starts the clock before nextElement, so the total logged near the end includes the wait
      // for a request.
      long tngStart = System.currentTimeMillis();

        try {
          ThumbnailElement tmbElement = _thumbnailList.nextElement();

          // This is only a warning: a request already on the stack is processed even when
          // PrivServer reports thumbnails as off.
          if (!_privServer.generateThumbnails())
              System.out.println(logPrefix+"WARNING: The PrivServer says we shouldn't be generating thumbnails, " +
                                 "but since this request is on the stack, we will try to generate the thumbnail!");

          thmbId = tmbElement.getResourceId();
          System.out.println(logPrefix+"Examining thumbnail element for RID "+thmbId);

          // realSrcPath may be null here; that case is handled only after the empty-cmap check,
          // because an empty-cmap request needs no source file.
          String realSrcPath = ProjectManager.getPathname(thmbId);
          ResourceInfo thmbRI = _privServer.getResourceInfo(thmbId);

          // Without a ResourceInfo there is no MIME type to work from, so the request is dropped
          // and nothing is recorded.
          if (thmbRI == null) {
            System.out.println(logPrefix+"No ResourceInfo found for RID "+thmbId);
            continue;
          }

          ObjectId parentId = ProjectManager.getParentId(thmbId);
          String thmbDirPath = ProjectManager.getPathname (parentId);
          // The thumbnails folder goes in the folder of the resource's parent, or in the root
          // folder when the parent has no path.
          if (thmbDirPath == null)
              thmbDirPath = _privServer.getRootFolderPath(); // if this happens to be the root folder or an orphan.

          // Empty-cmap requests are handed entirely to PrivServer, and no image is made.
          if (tmbElement.getType() == ThumbnailElement.TYPE_EMPTY_CMAP) {
            System.out.println(logPrefix+"Need to generate the \"empty cmap\" thumbnail for RID "+thmbId+" : "+realSrcPath);
            _privServer.setEmptyCmapThumbnail(thmbRI, parentId);
            continue;
          }

          if (realSrcPath == null) {
            System.out.println(logPrefix+"Couldn't find a path for RID "+thmbId+
                               ". Completely unexpected because we already found the parentId "+parentId);
            // A null thumbnail is recorded, so the resource still gets an outcome without a source
            // file.
            _privServer.setNullThumbnail(thmbRI, parentId);
            continue;
          }

          File srcFile = new File(realSrcPath);
          // Unlike the null-path case, nothing is recorded here; the request is simply dropped.
          if (!srcFile.exists()) {
            System.out.println(logPrefix+"Either the resource "+realSrcPath+" has been deleted or it doesn't yet exist.");
            continue;
          }

          // If we're here, then we need generate an *non-empty* thumbnail for the RID and path contained in tmbElement.
          System.out.println(logPrefix+"Trying to generate a non-empty thumbnail for RID "+thmbId+" : "+realSrcPath);
          // Kept for log lines, because realSrcPath may be replaced below by a frame, a cmap JPEG
          // or a copy.
          String originalSrcPath = realSrcPath;
          // For example, a parent folder /data/maps gives /data/maps/.cmapthumbs. It is created
          // along with any missing folders, and a failed creation drops the request.
          File thmbDir = new File(thmbDirPath+File.separator+THUMBNAILS_DIR_NAME);
          if (!thmbDir.exists()) {
            if (!thmbDir.mkdirs()) {
              System.out.println(logPrefix+"Could not create thumbnail for "+realSrcPath+
                                 " because we couldn't create thumbnails directory "+thmbDir.getAbsolutePath());
              continue;
            }
          }

          // The thumbnail is written to this temp file and then passed to setThumbnail. It is
          // deleted at the top of the next pass.
          tmpFile = WriteInfo.createTmpFile (".gif");
          String tmpThmbPath = tmpFile.getAbsolutePath ();
          System.out.println(logPrefix+"Created path "+tmpThmbPath+" exists == "+tmpFile.exists());

          // Only the major type picks the preprocessing; the minor type matters only for the PDF
          // page option below.
          String majorType = thmbRI.getResourceMIMETypeRef().getMajorType();
          String minorType = thmbRI.getResourceMIMETypeRef().getMinorType();

          // For video and concept maps the source becomes a temporary JPEG, and from here on
          // realSrcPath points at it. A null result ends the request with nothing recorded.
          if (majorType.equalsIgnoreCase("video")) {
              // we will make a tmp JPEG of the video and then use it as the 'image' that we resize.
              tmpSrcFile = createTmpJPEGFromVideoFile (realSrcPath);
              // Without a frame from the video there is nothing to make a thumbnail from.
              if (tmpSrcFile == null)
                 continue;
              realSrcPath = tmpSrcFile.getAbsolutePath ();
          }
          else if (majorType.equalsIgnoreCase("x-cmap")) {

              // Use a jpeg of the cmap as the 'image' that we resize.
              tmpSrcFile = createTmpJPEGFromCmapFile (thmbId, realSrcPath);

              if (tmpSrcFile == null)
                    continue;
              realSrcPath = tmpSrcFile.getAbsolutePath ();
          }

          Dimension dim = ImageUtils.getDimension(realSrcPath);

          int cmpHeight = (int)dim.getHeight();
          int cmpWidth  = (int)dim.getWidth();

          int firstTryRet = -1;
          StringBuffer msg = new StringBuffer(128);
          long imgmanTime = 0; //hold the length of the first imgman call in ms
          long imgmanTime2 = 0; //hold the length of the second imgman call in ms - but ONLY if we call imgman a second time!
          long iuTime; //hold the length of the ImageUtils call in ms.
          String additionalOptionsForFirstTry = "";  // because pdf files can have more than one part, we cannot let ImgMan do the default thing which is to output all page parts
                                                     // in the pdf into a tiled image, we will just take the first part!
          if (!isMac && minorType != null && minorType.equalsIgnoreCase("pdf"))
              additionalOptionsForFirstTry = "[0]"; // we are referring to the first pdf file part index

          // imgman is tried first. When it is absent, firstTryRet stays -1, which sends the
          // request to ImageUtils.
          if(_executable != null) {

              // The arguments are: executable, -m, 128x128, none, source, destination, time limit.
              // Indices 4 and 5 are the ones quoted in failure logs, and index 4 is replaced by
              // the copy on a retry.
              String[] args = new String [7];
              long start1 = System.currentTimeMillis();
              long end1;
              try {
                args [0] = _executable;
                args [1] = "-m";
                args [2] = "128x128";
                args [3] = "none";
                args [4] = realSrcPath + additionalOptionsForFirstTry;
                args [5] = tmpThmbPath;
                // IMGMAN_TIMEOUT is 30000 ms, 10 s below the 40000 ms Alarm limit, so imgman's own
                // limit is reached first.
                args [6] = String.valueOf(IMGMAN_TIMEOUT);

                // Armed before exec, so the limit also covers process start-up.
                startTimer();
                _imgmanProcess = _runtime.exec (args,_envp);

                // The _thmbNum label tags this call's output lines in the log.
                StreamGobbler esg = new StreamGobbler (_imgmanProcess.getErrorStream (),""+_thmbNum, true);
                StreamGobbler isg = new StreamGobbler (_imgmanProcess.getInputStream (),""+_thmbNum, true);

                _thmbNum++;

                // Wraps after 255, so labels cycle from 0 to 255.
                if (_thmbNum > 255)
                    _thmbNum = 0;

                System.out.println (logPrefix+"Calling imgman and calling waitFor.");
                firstTryRet = _imgmanProcess.waitFor();
                // Cleared once the process has exited, so terminateImageProcessing will not touch
                // a finished process.
                _imgmanProcess = null;
                cancelTimer ();

                System.out.println(logPrefix+"Primary call to imgman returned "+firstTryRet+" for "+realSrcPath);
              }
              catch (Throwable t) {
                // On any failure the Alarm is disarmed and the process destroyed, and firstTryRet
                // keeps its -1.
                cancelTimer ();

                terminateImageProcessing ();

                if ( t instanceof InterruptedException) {
                    // Thread.interrupted clears the interrupt flag, so the next blocking call on
                    // this thread does not throw at once.
                    boolean wasInterrupted = Thread.interrupted();
                    System.out.println (logPrefix+"Thread.interrupted returned "+wasInterrupted);
                    Throwable cause = t.getCause ();
                    if (cause == null) {
                        System.out.println(logPrefix+"We must have been interrupted by the Alarm, and there is no cause.");
                    }
                    else {
                        System.out.println(logPrefix+"We must have been interrupted by the Alarm, and here is the cause.");
                        cause.printStackTrace ();
                    }
                }
                else {
                  System.out.println (logPrefix+"Here is the stacktrace (1) for "+t);
                  t.printStackTrace ();
                }
              }
              finally {
                end1 = System.currentTimeMillis();
                // Runs on every path, so no imgman process from this call outlives this block.
                terminateImageProcessing ();
              }
              // Measured on success and failure alike; below, it decides whether a failure counts
              // as a timeout.
              imgmanTime = end1 - start1;

              if (firstTryRet == 0) {
                  msg.append(logPrefix+"path:"+originalSrcPath+":(1) Command succeeded after "+imgmanTime+" ms.:"+args[0]);
                  for (int i=1; i<args.length; i++)
                      msg.append(" "+args[i]);
                  System.out.println(msg.toString());
              }
              else {
                  msg.append("path:"+originalSrcPath+":(1) Command "+args[0]+" failed after "+imgmanTime+" ms. (ret == "+firstTryRet+")");
                  System.out.println(logPrefix+msg.toString());
                  StringBuffer prettyStr = new StringBuffer(128);
                  for(int i=0; i<args.length; i++) {
                      prettyStr.append(" ");
                      if(i==4 || i==5) {
                          prettyStr.append("\"");
                      }
                      prettyStr.append(args[i]);
                      if(i==4 || i==5) {
                          prettyStr.append("\"");
                      }
                  }
                  System.out.println(logPrefix+prettyStr.toString());
                  // The code logs a return of -1000 as imgman's own time limit. The request is
                  // then dropped with no ImageUtils attempt.
                  if (firstTryRet == -1000) {
                      System.out.println(logPrefix+"imgman timed itself out; it exceeded the allowed "+IMGMAN_TIMEOUT+" ms. for "+realSrcPath);
                      continue;
                  }
                  else {
                    // A run of 40000 ms or more is treated as stopped by the Alarm. The worker
                    // sleeps 10000 ms and drops the request.
                    if (imgmanTime >= IMAGE_GENERATION_TIMEOUT) {
                        System.out.println(logPrefix+"We timed out imgman; it was exceeding the "+IMAGE_GENERATION_TIMEOUT+" ms. for "+realSrcPath);
                        System.out.println(logPrefix+"Since we timed out imgman, we will sleep for "+IMGMAN_RECOVERY_TIME+" ms. in order to allow imgman to be properly terminated.");
                        try {
                            Thread.sleep(IMGMAN_RECOVERY_TIME);
                        }
                        catch (Exception e) {}
                        continue;
                    }
                    else {
                        // containsNonOrdinaryChars always returns true, so the retry on a copy
                        // happens whenever the source is the original file rather than a video
                        // frame or cmap JPEG. For those JPEGs, a plain failure drops the request
                        // without the ImageUtils fallback.
                        if (tmpSrcFile == null && containsNonOrdinaryChars(realSrcPath)) {
                            // try everything again with a tmp file:
                            try {
                                String extension = "";
                                // The copy keeps the text from the last dot onward; for example,
                                // /a/photo.final.png gives ".png", and a path with no dot gives an
                                // empty extension.
                                int pos = realSrcPath.lastIndexOf (".");
                                if (pos >= 0)
                                    extension = realSrcPath.substring (pos);

                                // The copy becomes tmpSrcFile, so it is deleted at the top of the
                                // next pass.
                                tmpSrcFile = WriteInfo.createTmpFile(extension);
                                args [4] = tmpSrcFile.getAbsolutePath ();
                                System.out.println(logPrefix+"Trying to copy realSrcPath "+originalSrcPath+" to "+args [4]+" and try imgman again.");
                                long tccStart = System.currentTimeMillis ();
                                if (_privServer.copyFile (realSrcPath, args [4])) {
                                  long tccStop = System.currentTimeMillis ();
                                  System.out.println (logPrefix+"Took "+(tccStop - tccStart)+" ms. to copy realSrcPath "+originalSrcPath+" to "+args [4]);

                                  // The PDF page suffix is added after the copy is made, because
                                  // it belongs to the argument and not to the file name.
                                  args [4] = args [4] + additionalOptionsForFirstTry; // based on additional options if the source realSrcPath is a pdf.
                                  _imgmanProcess = _runtime.exec (args,_envp);
                                  StreamGobbler esg2 = new StreamGobbler (_imgmanProcess.getErrorStream (), ""+_thmbNum, true);
                                  StreamGobbler isg2 = new StreamGobbler (_imgmanProcess.getInputStream (), ""+_thmbNum, true);
                                  _thmbNum++;
                                  if (_thmbNum > 255)
                                      _thmbNum = 0;

                                  // Unlike the first call, the Alarm here is armed only after exec
                                  // and after the gobblers have started.
                                  startTimer ();
                                  long start2 = System.currentTimeMillis();
                                  firstTryRet = _imgmanProcess.waitFor();
                                  _imgmanProcess = null;
                                  cancelTimer ();
                                  System.out.println (logPrefix+"Secondary call to imgman returned "+firstTryRet+" for realSrcPath "+originalSrcPath+" and "+args [4]);
                                  long stop2 = System.currentTimeMillis();
                                  imgmanTime2 = stop2 - start2;
                                  // Both outcomes append to prettyStr, after the quoted command
                                  // already placed there by the first failure.
                                  if (firstTryRet == 0) {
                                    prettyStr.append(logPrefix+"path:"+originalSrcPath+":(2) Command succeeded after "+imgmanTime2+" ms.:"+args[0]);
                                    for (int i=1; i<args.length; i++)
                                        prettyStr.append(" "+args[i]);
                                    System.out.println(prettyStr.toString());
                                  }
                                  else {
                                    prettyStr.append("path:"+originalSrcPath+":(2) Command failed after "+imgmanTime2+" ms. (ret == "+firstTryRet+"):"+args[0]);
                                    for(int i=1; i<args.length; i++)
                                      prettyStr.append(" "+args[i]);
                                    System.out.println(prettyStr.toString());
                                  } // end of else failed after trying to copy source to tmp file and trying to create via imgman
                                } // end of if the copy was successful.
                                else {
                                  System.out.println(logPrefix+"Failed to copy srcPath "+realSrcPath+" to tmpfile "+args [4]);
                                  // Marks the copy failure so that the ImageUtils fallback below
                                  // still runs.
                                  firstTryRet = -1; // say we failed to create the thumbnail so that we will try ImageIO
                                }
                            } // end of try
                            catch(Throwable t) {
                               cancelTimer ();
                               terminateImageProcessing ();
                               if ( t instanceof InterruptedException) {
                                   boolean wasInterrupted = Thread.interrupted();
                                   System.out.println (logPrefix+"Thread.interrupted returned "+wasInterrupted);
                               }
                               else {
                                  System.out.println (logPrefix+"Here is the stacktrace (2) for "+t);
                                  t.printStackTrace ();
                               }
                            }
                            finally {
                                // Destroys any imgman still running from the retry, whichever way
                                // the block ended.
                                terminateImageProcessing ();
                            }
                        } // end of try again with a file copy for which imgman can handle (escaped chars in filename) ...
                        else
                            continue;
                    } // end of if we timed out.
                  } // end of if this was an error (not a time out shut-down) ...
              }  // end of if the ret code from trying imgman failed ...
          } // end of if the _executable was NOT null ...

          // Fall back to ImageUtils when imgman did not produce the thumbnail.
          if (firstTryRet != 0) {
            // Reached only when imgman is absent or its retry on a copy failed; a first-call
            // failure without a retry has already ended this pass.
            InputStream fis = null;
            OutputStream fos = null;

            int ret = -1;
            long start3 = System.currentTimeMillis();
            try {
              // Reads realSrcPath, which is the original source or the frame/cmap JPEG but never
              // the copy, and overwrites the temp thumbnail file.
              fis = new FileInputStream(realSrcPath);
              fos = new FileOutputStream(tmpThmbPath);
              ImageUtils iu = new ImageUtils();
              iu.setJPEGQuality(100f);
              startTimer ();
              // Runs under the same 40000 ms Alarm limit, and a return of 0 is the only success.
              ret = iu.resize (fis, fos, 128, 128, true, false);
              cancelTimer ();
              System.out.println (logPrefix+"ImageUtils.resize returned "+ret);
            }
            catch (Throwable t) {
              cancelTimer ();
              if ( t instanceof InterruptedException) {
                 boolean wasInterrupted = Thread.interrupted();
                 System.out.println (logPrefix+"Thread.interrupted returned "+wasInterrupted);
              }
              else {
                System.out.println (logPrefix+"Here is the stacktrace (3) for "+t);
                t.printStackTrace ();
              }
            }
            finally {
              long end3 = System.currentTimeMillis ();
              if (fis != null) {
                try {
                  fis.close ();
                }
                catch (Exception e) {}
              }
              if (fos != null) {
                try {
                  fos.close ();
                }
                catch (Exception e) {}
              }
              // Both streams are closed before the result is judged, so the thumbnail file is
              // finished before setThumbnail is called.
              iuTime = end3 - start3;
              // On a '0' return from ImageUtils, record success.
              if (ret == 0) {
                firstTryRet = 0;
                msg = new StringBuffer(128);
                msg.append(logPrefix+"path:"+originalSrcPath+":ImageUtils succeeded after "+iuTime+" ms.:"+
                       "resize returned "+ret+" for resizing "+realSrcPath+" to "+tmpThmbPath);
                System.out.println(msg.toString());
              }
              else {
                // Any other return counts as failure, including the -1 left by a thrown exception.
                firstTryRet = -1;
                msg = new StringBuffer(128);
                msg.append(logPrefix+"path:"+originalSrcPath+":ImageUtils failed after "+iuTime+" ms.:"+
                       "resize returned "+ret+" for resizing "+realSrcPath+" to "+tmpThmbPath);
                System.out.println(msg.toString());
              }
            }
          } // end of ImageUtils block if the imgman code failed ...

          // Counted from tngStart, so it includes any copy, retries and the ImageUtils pass.
          long time = System.currentTimeMillis() - tngStart;
          System.out.println(logPrefix+"Total processing time for "+originalSrcPath+" was "+time+" ms.");

          if(firstTryRet == 0) {
            // Only a successful imgman or ImageUtils run records a thumbnail; failures record
            // nothing here.
            _privServer.setThumbnail(thmbRI, tmpThmbPath);
          }

        }
        catch (Throwable tt) {


          // A ResioXcp with code 39 is passed over silently. Every other Throwable is printed, and
          // the loop goes on to the next request.
          if (tt instanceof ResioXcp) {
            if (((ResioXcp)tt).getCode () == 39) {
              // this error code is expected and not reported
            }
            else {
              tt.printStackTrace ();
            }
          }
          else
             tt.printStackTrace ();
        }

    } // end of while true ...
  } // end of run method ...

  /**
   * Gets a JPEG for a concept map. It prefers the stored "htmljpeg" part, copying its bytes to a
   * temp .jpg; failing that, it reads the "cmap" part and renders it with SimpleCMapComp, unless
   * PrivServer uses its cmap image service. It returns null when that service is used, when the
   * file at origName is gone, when neither part opens, or when writing fails.
   */
  private File createTmpJPEGFromCmapFile(ObjectId cmapId, String origName)
  {
    String logPrefix = "GregTG::createTmpJPEG: ";
    String partName1 = "htmljpeg";
    String partName2 = "cmap";
    File tmpFile = null;
    ResourceReader rr = null;
    FileOutputStream fos = null;

    boolean htmljpegExists = false;
    boolean cmapExists = false;

    int NBYTES = 1024;

    boolean exists = new File(origName).exists();

    if (!exists) {
      System.out.println(logPrefix+origName+" doesn't exist.");
      return null;
    }

    try {
      // Only a successful open marks the part as present. A ResioXcp with code 54 is not logged
      // here, and the cmap part is tried next.
      rr = _privServer.getResourcePartReader(null, cmapId, partName1, true, null);
      htmljpegExists = true;
    }
    catch (ResioXcp xcp) {
      if (xcp.getCode() != 54)
        System.out.println(logPrefix+"Error trying to find part \""+partName1+
                           "\" in "+origName+" ... Cannot generate a thumbnail. Error == "+xcp.getCode());
    }

    // Tried only when the htmljpeg part did not open.
    if(rr == null) {
      try {
        rr = _privServer.getResourcePartReader(null, cmapId, partName2, true, null);
        cmapExists = true;
      }
      catch(ResioXcp xcp) {
        if (xcp.getCode() != 54)
          System.out.println(logPrefix+"Error trying to find part \""+partName2+
                             "\" in "+origName+" ... Cannot generate a thumbnail. Error == "+xcp.getCode());
        else
          System.out.println(logPrefix+"Highly unexpected error: Could not find part \""+partName2+
                             "\" in "+origName+" ... Cannot generate a thumbnail. Error == "+xcp.getCode());
      }
    }

    if(htmljpegExists == false && cmapExists == false)
      return null;

    try {
      tmpFile = WriteInfo.createTmpFile(".jpg");
      if(htmljpegExists == true) {

        fos = new FileOutputStream(tmpFile);
        byte[] buf = new byte[NBYTES];

        int cnt = 0;
        // Copies 1024-byte chunks until readResourceBytes returns a negative count; a zero-length
        // read writes nothing and reads again.
        while((cnt = rr.readResourceBytes(buf, 0, NBYTES)) >= 0)
          fos.write(buf, 0, cnt);

        System.out.println(logPrefix+"Apparently successfully created jpeg tmpfile "+
                           tmpFile.getAbsolutePath()+" from the \""+partName1+
                           "\" part of srcPath "+origName);
      }
      else if(_privServer.useCmapImageService() == false) {
        ConceptMap cmap = (ConceptMap)rr.readResource();
        // Renders into the already created temp file by its path.
        SimpleCMapComp.exportMapToImageFile(cmap, tmpFile.getAbsolutePath(), 100, 1.0, true);
        System.out.println(logPrefix+"Apparently successfully created jpeg tmpfile "+
                           tmpFile.getAbsolutePath()+" from the \""+
                           partName2+"\" part of srcPath  "+origName);
      }
      else {
        // no local jpeg is made when the cmap image service is used
        tmpFile.delete();
        tmpFile = null;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // A failure after the temp file was made deletes that file and returns null.
      if(tmpFile != null) {
        System.out.println(logPrefix+"Failed to create jpeg tmpfile "+
                           tmpFile.getAbsolutePath()+" from the "+
                           partName2+" part of srcPath  "+origName);
        if (tmpFile.exists())
          tmpFile.delete();

        tmpFile = null;
      }
    }
    finally {
      // Closing errors are swallowed, including those raised when rr or fos was never set.
      try {
        rr.closeResource();
      }
      catch (Exception e) {}
      try {
        fos.close();
      }
      catch (Exception e) {}
    }

    return tmpFile;
  }


  	/**
  	 * Test entry point. It sets user.dir to the video's folder, so ffmpeg is looked for beside the
  	 * video, then grabs one frame. The path should include a folder part, as main's
  	 * "./VIDEO_0.m4v" does.
  	 */
  	public void ffmpegTest(String path)
  	  {
  		
  		final   File invideofile = new File(path);
  		System.getProperties().setProperty("user.dir", invideofile.getParent());
  		createTmpJPEGFromVideoFile (path);
  	 }

  /**
   * Makes a JPEG of one video frame in two ffmpeg runs: the first reads the duration and frame
   * size from ffmpeg's info output, and the second grabs a single frame at the chosen time and
   * size. A failed first stage keeps the defaults of 0 s and 640x360. The result is null when the
   * video or ffmpeg is missing, or when the second stage throws.
   */
  private File createTmpJPEGFromVideoFile(String videoFileName) {
    String logPrefix = "GregTG::createTmpVideoJPEG: ";
    File tmpJPEGFile = null;
    // look at ffmpeg to determine how long the video is and the aspect ratio.
    int seekTargetSeconds = 0;
    // Videos of at least 12 s are sampled at 12 s, and shorter or unmeasured ones at 0 s; for
    // example, 83 s gives 12, while 5 s or -1 gives 0.
    int minIntroSeconds = 12;
    int videoLengthSeconds = -1;
    String aspectRatioStr = "640x360"; // default frame size

    File inputVideoFile = new File(videoFileName);
    if (!inputVideoFile.exists()) {
      System.out.println(logPrefix+videoFileName+" doesn't exist.");
      return null;
    }

    // locate the "ffmpeg" executable
    Properties props = System.getProperties ();
    String userDir = props.getProperty ("user.dir");
    // ffmpeg must be in user.dir, named either ffmpeg or ffmpeg.exe.
    String ffmpegFullPath = userDir + File.separator + "ffmpeg";
    File f1 = new File (ffmpegFullPath);
    if (!f1.exists()) {
      ffmpegFullPath = userDir + File.separator + "ffmpeg.exe";
      f1 = new File (ffmpegFullPath);
      if (!f1.exists ()) {
        System.out.println (logPrefix+"Unable to locate either ffmpeg or ffmpeg.exe so unable to generate video thumbnails.");
        return null;
      }
    }

    // stage 1, get the video length and aspect ratio
    Process ffmpegProcessInfo = null;
    try {
        String[] cmdParts2 = new String [3];
        cmdParts2[0] = ffmpegFullPath;
        cmdParts2[1] = "-i";
        cmdParts2[2] = (inputVideoFile.getPath ()).replaceAll (" ", "\\ ");

        // If anything throws before the process ends, the catch below disarms the Alarm and
        // destroys the process.
        ffmpegProcessInfo = _runtime.exec (cmdParts2,_envp);
        startTimer ();
  
        String keyName = "ffmpegInfo";
        // The four-argument gobbler form keeps every line in output, which the parsing below
        // needs.
        StreamGobbler esg = new StreamGobbler (ffmpegProcessInfo.getErrorStream (), keyName+"ERR", true, true);
        StreamGobbler isg = new StreamGobbler (ffmpegProcessInfo.getInputStream (), keyName+"OUT", true, true);
  
        System.out.println (logPrefix + "Calling ffmpeg and calling waitFor.");
        // The return code is only logged; only the collected lines are used.
        int ret = ffmpegProcessInfo.waitFor();
        esg.join(); isg.join(); // every line read before it is parsed
        cancelTimer ();
  
        ffmpegProcessInfo = null;
  
        System.out.println(logPrefix + "Call to ffmpeg to get video format info returned.  Expecting '1' got: "+ret+" for "+videoFileName);

        // Error-stream lines come first, then standard output, and the search follows that order.
        Vector lines = new Vector (41);
        if (esg.output != null) {
            lines.addAll (esg.output);
        }
        if (isg.output != null) {
            lines.addAll (isg.output);
        }
        esg = null;
        isg = null;

        Enumeration e1 = lines.elements ();
        boolean foundLength = false;
        boolean foundDimensions = false;
        String lineStr, prefixToLookFor;
        // Stops once both values are found, so the first matching line of each kind is the one
        // used.
        while (e1.hasMoreElements() && (!foundLength || !foundDimensions)) {
          // Lines are trimmed and lowercased, so "Duration:" and "Stream" match the lowercase
          // prefixes.
          lineStr = ((String) (e1.nextElement())).trim().toLowerCase();
          if (!foundLength) {
            prefixToLookFor = "duration:";
            if (lineStr.startsWith(prefixToLookFor)) {
              // Uses fixed positions. In "duration: 01:02:03.45, start: ..." characters 10-11,
              // 13-14 and 16-17 are hours, minutes and seconds, giving 1*3600 + 2*60 + 3 = 3723 s;
              // shorter lines are skipped.
              if (lineStr.length () >= 18) {
                try {
                    int lengthHrs = Integer.parseInt(lineStr.substring(10, 12));
                    int lengthMin = Integer.parseInt(lineStr.substring(13, 15));
                    int lengthSec = Integer.parseInt(lineStr.substring(16, 18));
                    videoLengthSeconds = (lengthHrs * 60 * 60) + (lengthMin * 60) + lengthSec;
                    foundLength = true;
                }
                catch (NumberFormatException nfe) {
                    // A non-numeric field resets the length to -1 and leaves it unfound, so a
                    // later duration line can still be read.
                    videoLengthSeconds = -1;
                }
              }
            }
          }
          if(!foundDimensions) {
            prefixToLookFor = "stream";
            if (lineStr.startsWith(prefixToLookFor)) {
              int idx = lineStr.indexOf("video:");
              if (idx != -1) {
                // In "stream #0:0: video: h264, yuv420p, 1280x720 [sar 1:1]", the third comma
                // field after "video:" starts with "1280x720". That word is taken as the frame
                // size. Details in parentheses, such as "yuv420p(tv, bt709, progressive)", are
                // left out first, so that their commas do not count.
                String[] slist = (lineStr.substring(idx+6)).replaceAll("\\([^)]*\\)", "").split(",");
                if (slist.length >= 3) {
                  aspectRatioStr = slist[2].trim().split(" ")[0].trim();
                  // check that the string found has the WIDTHxHEIGHT pattern:
                  try {
                    String[] dim = aspectRatioStr.split("x");
                    // Both sides of the x must parse as whole numbers, or the size falls back to
                    // 640x360. For example, "1280x720" passes, while "yuv420p" splits into one
                    // part and fails.
                    if (dim.length == 2 && Integer.parseInt(dim[0]) != -1 && Integer.parseInt(dim[1]) != -1) {
                      foundDimensions = true;
                    }
                    else
                      aspectRatioStr = "640x360"; // not WxH
                  }
                  catch (NumberFormatException nfe) {
                      foundDimensions = false;
                      aspectRatioStr = "640x360";
                  }
                }
              }
            }
          }
        } // end of while loop to search for length and/or full size ...
        System.out.println(logPrefix+" duration = "+videoLengthSeconds+" ar = '"+aspectRatioStr+"'");

        if(videoLengthSeconds < minIntroSeconds) {
          seekTargetSeconds = 0;
        }
        else {
          seekTargetSeconds = minIntroSeconds;
        }
    }
    catch(Exception e) {
        cancelTimer();
        if (ffmpegProcessInfo != null) ffmpegProcessInfo.destroy(); // still running when the alarm went off
        e.printStackTrace();
        System.out.println(logPrefix+"Failed to get video info from the video at "+videoFileName+" Just going to use the default values");
    }

    // stage 2, grab a single frame at the seek target

    Process ffmpegProcess = null;
    try { // frame grabbing try block

        // This file becomes the caller's tmpSrcFile, which is deleted at the top of the caller's
        // next pass.
        tmpJPEGFile = WriteInfo.createTmpFile ("video", ".jpg");

        // Builds the command ffmpeg -i <video> -f image2 -vframes 1 -ss <seek> -s <WxH> -y <jpeg>,
        // which writes one image at the time and size found in stage 1.
        String[] cmdParts = new String [13];
        cmdParts[0] = ffmpegFullPath;
        cmdParts[1] = "-i";
        cmdParts[2] = (inputVideoFile.getPath ()).replaceAll (" ", "\\ ");
        cmdParts[3] = "-f";
        cmdParts[4] = "image2";
        cmdParts[5] = "-vframes";
        cmdParts[6] = "1";
        cmdParts[7] = "-ss";
        cmdParts[8] = ""+seekTargetSeconds;
        cmdParts[9] = "-s";
        cmdParts[10] = aspectRatioStr;
        cmdParts[11] = "-y"; // the temp file already exists: overwrite it rather than ask on stdin
        cmdParts[12] = (tmpJPEGFile.getPath ()).replaceAll (" ", "\\ ");

        ffmpegProcess = _runtime.exec (cmdParts,_envp);
        startTimer ();


        String keyName = "ffmpeg";
        StreamGobbler esg = new StreamGobbler (ffmpegProcess.getErrorStream (), keyName+"ERR", true);
        StreamGobbler isg = new StreamGobbler (ffmpegProcess.getInputStream (), keyName+"OUT", true);

        System.out.println (logPrefix + "Calling ffmpeg and calling waitFor.");
        // The exit code is only logged; a nonzero exit still returns the temp file.
        int ret = ffmpegProcess.waitFor();
        cancelTimer ();

        ffmpegProcess = null;

        System.out.println(logPrefix + "Call to ffmpeg returned " + ret+" for "+videoFileName);
    }
    catch(Exception e) {
      cancelTimer();
      if (ffmpegProcess != null) ffmpegProcess.destroy(); // still running when the alarm went off
      e.printStackTrace();
      // The temp file is removed so that the caller gets null instead of a partly written file.
      if(tmpJPEGFile != null) {
        System.out.println(logPrefix+"Failed to create jpeg tmpfile "+tmpJPEGFile.getAbsolutePath ()+" from the video at "+videoFileName);
        if(tmpJPEGFile.exists()) {
          tmpJPEGFile.delete();
        }
        tmpJPEGFile = null;
      }
    }
    return tmpJPEGFile;
  }


  /**
   * Returns true whatever the name.
   */
  private boolean containsNonOrdinaryChars (String name) {
      return true;
  }

  /**
   * Arms the shared Alarm for IMAGE_GENERATION_TIMEOUT (40000 ms), passing the worker thread
   * _runner. When there is no Alarm it does nothing.
   */
  public void startTimer ()
  {
    if (_alarm != null) {
        _alarm.startTimer (_runner, IMAGE_GENERATION_TIMEOUT);
    }
  }

   /**
    * Destroys the current imgman process, if any, and clears the field. It is called from the
    * worker and from the shutdown hook, and further calls do nothing once the field is null.
    */
   private void terminateImageProcessing ()
   {
     if (_imgmanProcess != null) {
         try {
           _imgmanProcess.destroy ();
         }
         catch (Throwable t) {
           t.printStackTrace ();
         }
         _imgmanProcess = null;
     }
   }

  /**
   * Disarms the Alarm. It is called after each timed wait, both on success and in each catch.
   */
  public void cancelTimer ()
  {
    if (_alarm != null) {
      _alarm.cancelTimer();
    }
  }


  /**
   * Thread that reads a process stream line by line until it ends, optionally logging each line
   * with the type label and optionally keeping the lines in output. Draining both streams keeps
   * the child from blocking on a full pipe.
   */
  public class StreamGobbler extends Thread
  {
      InputStream is;
      String type;
      /**
       * Null unless requested. Readers should join the thread before using it, as stage 1 of the
       * video code does.
       */
      Vector<String> output = null;
      private boolean _printOutput;


    StreamGobbler (InputStream is, String type, boolean printOutput, boolean initOutputVector)
    {
        this.is = is;
        this.type = type;
        // Set before start(), and as a daemon the reader does not keep the JVM running.
        setDaemon(true);
        if (initOutputVector)
            output = new Vector<String> (41);

        _printOutput = printOutput;
        start(); // once output is there, so that no early line is lost
    }

    StreamGobbler (InputStream is, String type, boolean printOutput)
    {
        this(is, type, printOutput, false);
    }

    public void run()
    {
      String logPrefix = "StreamGobbler::run: ";
      try
      {
          InputStreamReader isr = new InputStreamReader(is);
          BufferedReader br = new BufferedReader(isr);
          String line = null;
          // Ends when the process closes the stream; an IOException is printed and ends the
          // thread.
          while ( (line = br.readLine()) != null) {

              if (output != null)
                  output.add (line);

              if (_printOutput)
                  System.out.println(logPrefix + type + ">" + line);
          }
      } catch (IOException ioe)
        {
          ioe.printStackTrace();
        }
      }
  }



  /**
   * Shared timer for imgman, ffmpeg and ImageUtils calls. It is created in run, so it is null in
   * instances without a worker thread.
   */
  private Alarm _alarm;
  private boolean _imgmanProcessRunning = false;
  /**
   * The imgman process now running, or null. Both the worker and the shutdown hook read and clear
   * it through terminateImageProcessing.
   */
  private Process _imgmanProcess;

  private ThumbnailList _thumbnailList;
  /**
   * Obtained when the object is built, before the worker thread starts.
   */
  private PrivServer _privServer = PrivServer.getPrivServer();
  private Runtime    _runtime = Runtime.getRuntime();
  private Thread     _runner;
  private String[] _envp = null;
  /**
   * Rolling label from 0 to 255 for imgman log output; only the worker thread changes it.
   */
  private int _thmbNum = 0;
  public int MAX_SIZE_FOR_THUMBNAIL_PROCESSING = 10 * 1024 * 1024; //10MB
  private boolean _clientIdKeyExists = false;

  private static String NEWLINE = System.getProperty ("line.separator");

  /**
   * Name of the thumbnails folder created in each resource's parent folder.
   */
  public static String THUMBNAILS_DIR_NAME = ".cmapthumbs";
  /**
   * Alarm limit of 40000 ms for each timed step. An imgman run lasting at least this long is
   * treated as stopped and is followed by the recovery sleep.
   */
  public static int IMAGE_GENERATION_TIMEOUT = 40 * 1000; //in milliseconds
  /**
   * 30000 ms, passed to imgman as its own time limit.
   */
  public static int IMGMAN_TIMEOUT = IMAGE_GENERATION_TIMEOUT - (10*1000); // in milliseconds
  /**
   * Pause of 10000 ms after an imgman run that hit the Alarm limit.
   */
  public static int IMGMAN_RECOVERY_TIME = 10 * 1000; // 10 secs. in milliseconds

  public static int MAX_IMAGE_SIZE = (64 * 1024) * (1024);

  /**
   * JVM temp directory, read in the constructor before the worker thread starts; cleanOutTempFiles
   * sweeps it.
   */
  public String _javaTmpdir;
  /**
   * Path to imgman or imgman.exe, or null when neither exists; it is set in run.
   */
  private String _executable = null;


    /**
     * Builds the threadless instance and runs only the video frame grab on ./VIDEO_0.m4v, leaving
     * the returned frame file unused.
     */
    public static void main(String[] args) {
  	    ThumbnailGenerator thumbnailGenerator = new ThumbnailGenerator (0);
  	    
    	String path = "./VIDEO_0.m4v";
    	thumbnailGenerator.ffmpegTest( path );
    }

}
