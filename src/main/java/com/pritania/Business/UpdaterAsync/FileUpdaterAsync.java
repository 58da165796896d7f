package com.pritania.Business.UpdaterAsync;

import com.pritania.Business.INetworkAccessor;
import com.pritania.FileSys.FileUtils;
import com.pritania.NetworkApi.FileInfo;
import com.pritania.hal.Link;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies each product's file list in order and reports through the listener. run never lets an
 * exception escape.
 */
public class FileUpdaterAsync implements Runnable
{
    private ArrayList<ProductPackage> mFileInfoList;
    private Path mTempFolder;
    private Thread mThread;
    private INetworkAccessor mNetwork;
    private IFilesUpdateListener mListener;
    private static Logger mLog = Logger.getLogger(FileUpdaterAsync.class.getPackage().getName());

    public FileUpdaterAsync(Path inTempFolder,
            ArrayList<ProductPackage> inFileInfoList,
            INetworkAccessor inNetworkAccessor,
            IFilesUpdateListener inListener)

    {
        mFileInfoList = inFileInfoList;
        mTempFolder = inTempFolder;
        mListener = inListener;
        mNetwork = inNetworkAccessor;
    }

    @Override
    public void run()
    {
        // Captured so the loops can poll this thread's interrupt flag; it is null until run
        // starts.
        mThread = Thread.currentThread();
        try
        {
            mListener.startProgress(getCount(mFileInfoList), "Update files");
            boolean res = updateFiles(mFileInfoList);
            mListener.endProgress(res);
        }
        catch(Exception e)
        {
            mLog.log(Level.SEVERE, "Update problem", e);
            // An exception without a message gets a generic text, so the user never sees an empty
            // error.
            String msg = e.getMessage();
            if(msg == null || msg.isEmpty())
            {
                msg = "Error during update, see the log for more information.";
            }

            mListener.printError(msg);
            mListener.endProgress(false);
        }
    }

    /**
     * Total file count, used as the progress range; the counter in updateFiles runs from 0 to
     * total-1.
     */
    private int getCount(ArrayList<ProductPackage> inProducts)
    {
        int out = 0;
        for(ProductPackage product : inProducts)
        {
            out += product.mFiles.size();
        }

        return out;
    }

    private boolean updateFiles(ArrayList<ProductPackage> inFileInfoList) throws Exception
    {
        int counter = 0;
        for(ProductPackage p : inFileInfoList)
        {
            mListener.updateProgressContext(p.mName);

            for(FileInfo f : p.mFiles)
            {
                // Checked before each file, so an interrupt stops between files. Files already
                // processed stay updated, and the result is false.
                if(mThread.isInterrupted())
                {
                    return false;
                }

                try
                {
                    updateFile(p.mDir, f, counter++);
                }
                catch(ClosedByInterruptException e)
                {
                    mLog.log(Level.WARNING, "Interrupted", e);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * NONE is only logged. UPDATE and ADD download, unpack and verify the file. DELETE removes the
     * file, then its empty parent dirs up to the jar's folder.
     */
    private void updateFile(String dir, FileInfo inFile, int inNumber) throws Exception
    {
        // Resolved first, so a location escaping the product dir throws before any directory is
        // created.
        final Path currTargetFile = resolveInFolder(dir, inFile.mLocation);

        File localFile = new File(currTargetFile.toString());

        // Create directory where the file will be extracted
        FileUtils.createDirsIfNotExist(currTargetFile.getParent());

        switch(inFile.mState)
        {
            case NONE:
                mLog.log(Level.WARNING, "File: " + currTargetFile.toString() + " is marked as NONE");
                break;
            case UPDATE:
            case ADD:
            {
                if(mThread.isInterrupted())
                {
                    return;
                }

                mLog.log(Level.INFO, "Downloading file: " + inFile.mLocation);
                mListener.progressValue(inNumber, "Downloading " + inFile.mLocation);

                final Path downloadedFile = downloadFile(mTempFolder, inFile);

                // A late interrupt returns without unpacking, and the downloaded file is left in
                // the temp folder.
                if(mThread.isInterrupted())
                {
                    return;
                }

                // We can't continue this function if hasn't been downloaded
                File f = new File(downloadedFile.toString());

                if(!f.exists())
                {
                    throw new IOException("File :" + downloadedFile.toString() + " has not been downloaded.");
                }

                mLog.log(Level.INFO, "Unpacking file: " + inFile.mLocation
                        + " " + inFile.mRealSize + "/" + inFile.mCompressedSize);
                mListener.progressValue(inNumber, "Unpacking " + inFile.mLocation);

                // An empty file is copied as it is, without unpacking
                if(f.length() == 0)
                {
                    mLog.log(Level.WARNING, "File :" + downloadedFile.toString() + " is empty and will be just copied.");
                    Files.copy(downloadedFile, currTargetFile, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                else
                {
                    FileUtils.unpack(downloadedFile, currTargetFile);
                    mListener.progressValue(inNumber, "Checking " + inFile.mLocation);

                    mLog.log(Level.INFO, "Checking file: " + inFile.mLocation);

                    // A real size of 0 skips the hash check.
                    if(inFile.mRealSize != 0)
                    {
                        if(!FileUtils.getHash(currTargetFile).equals(inFile.mHash))
                        {
                            System.gc();
                            throw new Exception("Incorrect file hash after unpack: " + currTargetFile.toString());
                        }
                        System.gc();
                    }
                }

                // The download is removed only after unpacking and verification succeed. On a hash
                // mismatch it stays in the temp folder.
                if(!FileUtils.delete(downloadedFile))
                {
                    throw new IOException("Can't delete file: " + downloadedFile.toString());
                }

                mLog.log(Level.INFO, "Updated file: " + inFile.mLocation);
            }
            break;
            case DELETE:
            {
                mListener.progressValue(inNumber, "Deleting " + localFile.toString());
                FileUtils.removeFileAndParentsIfEmpty(
                        Paths.get(localFile.toString()),
                        Paths.get(FileUtils.getJarContainingDir(FileUpdaterAsync.class))
                );
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rejects locations that leave the folder after normalisation. For example, folder /app with
     * location ../etc/x normalises to /etc/x and throws. The joined path is returned unnormalised.
     */
    private static Path resolveInFolder(String inFolder, String inLocation) throws IOException
    {
        Path joined = Paths.get(inFolder, inLocation);
        Path base = Paths.get(inFolder).toAbsolutePath().normalize();
        if(!joined.toAbsolutePath().normalize().startsWith(base))
        {
            throw new IOException("File location is outside of the folder " + inFolder + ": " + inLocation);
        }

        return joined;
    }

    private Path downloadFile(Path inToFolder, FileInfo inFileInfo) throws Exception
    {
        Path path = resolveInFolder(inToFolder.toString(), inFileInfo.mLocation);

        if(!inFileInfo.mLinks.containsKey("xu:data"))
        {
            throw new Exception(inFileInfo.mLocation + " link 'xu:data' is not found");
        }

        Link link = inFileInfo.mLinks.get("xu:data");
        URL url = new URL("https://" + link.mHref);

        try
        {
            // Removes any earlier copy at this path, so stale data cannot pass for the new
            // download. The result of the delete is not checked.
            FileUtils.delete(path);
            mNetwork.downloadFile(url, path);

        }
        catch(Exception e)
        {
            mLog.log(Level.SEVERE, "Error for link: " + url.toString(), e);
            throw e;
        }

        return path;
    }
}
