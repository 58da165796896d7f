/*
 * Performs a self-update by relaunching the program in three stages, linked by command-line
 * switches and serialized files in a temp directory. run copies this jar, the serialized
 * ProductInfo and the file list into a new temp directory, starts that copy in install mode and
 * exits. In the copy, checkForUpdate reaches installSelfUpdate, which reads the file list back,
 * runs FileUpdaterAsync against the product directory, starts the updated jar with the
 * run-after-update switch and exits. That third process goes through runAfterUpdate, which marks
 * the temp directory for deletion at exit. All methods are static and share one logger.
 */
package com.pritania.Business;

import com.pritania.App.CommLine;
import com.pritania.App.Config;
import com.pritania.App.TempDirectory;
import com.pritania.Business.UpdaterAsync.FileUpdaterAsync;
import com.pritania.Business.UpdaterAsync.IFilesUpdateListener;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.FileSys.FileUtils;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

public class SelfUpdater
{
    /**
     * Logger named after the package, shared by all the static methods below.
     */
    private static Logger mLog = Logger.getLogger(SelfUpdater.class.getPackage().getName());

    /**
     * Returns true only when none of the three special modes applies, telling the caller to go on
     * with a normal update check. The checks run in a fixed order, so with
     * CL_NO_CHECK_ITSELF_UPDATE set, a CL_START_UPDATE switch on the same line is never acted on.
     * In install mode a successful call does not come back, since installSelfUpdate ends with
     * System.exit.
     */
    public static boolean checkForUpdate(CommLine inCl) throws Exception
    {
        if(isSelfUpdateDisabled(inCl.getCl()))
        {
            return false;
        }

        if(installSelfUpdate(inCl.getCl()))
        {
            return false;
        }

        if(runAfterUpdate(inCl.getCl()))
        {
            return false;
        }

        return true;
    }

    private static boolean isSelfUpdateDisabled(CommandLine line)
    {
        return line.hasOption(CommLine.CL_NO_CHECK_ITSELF_UPDATE);
    }

    /**
     * Third stage, started by runUpdatedVersion; returns false with no side effects when
     * CL_RUN_AFTER_UPDATE is absent, and throws if that switch comes without the directory to
     * delete.
     */
    private static boolean runAfterUpdate(CommandLine line) throws Exception
    {
        if(!line.hasOption(CommLine.CL_RUN_AFTER_UPDATE))
        {
            return false;
        }

        if(!line.hasOption(CommLine.CL_DELETE_DIR_ON_EXIT))
        {
            throw new IOException("<internalIDeleteDirOnExist> is not specified in the command line");
        }

        // The temp folder of the self-update is not deleted right after the update,
        // its deletion is deferred until exit.
        Path deleteOnExit = Paths.get(line.getOptionValue(CommLine.CL_DELETE_DIR_ON_EXIT));
        mLog.log(Level.INFO, "Setup temp folder for delete on exit: " + deleteOnExit.toString());
        // TempDirectory.fromPath lets this process take charge of a directory another process
        // created; it still holds the jar copy and serialized files that run wrote there.
        TempDirectory.fromPath(deleteOnExit).deleteOnExit();

        return true;
    }

    /**
     * Second stage, run from the jar copy in the temp directory. All four companion switches are
     * checked before any file is read, so an incomplete command line fails with IOException before
     * anything is changed.
     */
    private static boolean installSelfUpdate(CommandLine line) throws Exception
    {
        if(!line.hasOption(CommLine.CL_START_UPDATE))
        {
            return false;
        }

        if(!line.hasOption(CommLine.CL_PRODUCT_DIR))
        {
            throw new IOException("<productDir> is not specified in the command line");
        }

        if(!line.hasOption(CommLine.CL_UPDATE_PACKAGE_FILE))
        {
            throw new IOException("<internalPackageFile> is not specified in the command line");
        }

        if(!line.hasOption(CommLine.CL_SELECTED_FILES))
        {
            throw new IOException("<internalSelectedFiles> is not specified in the command line");
        }

        if(!line.hasOption(CommLine.CL_DELETE_DIR_ON_EXIT))
        {
            throw new IOException("<internalIDeleteDirOnExist> is not specified in the command line");
        }

        // Load update package with all uploaded information about supplied update package.
        loadUpdatePackage(Paths.get(line.getOptionValue(CommLine.CL_UPDATE_PACKAGE_FILE)));

        // Load list of selected files for update (for installing self-update jar file).
        ArrayList<FileInfo> selectedFiles = loadSelectedFiles(Paths.get(line.getOptionValue(CommLine.CL_SELECTED_FILES)));

        // Wraps the selected files in a single ProductPackage so FileUpdaterAsync applies them to
        // the product directory taken from Config.
        ArrayList<ProductPackage> products = new ArrayList<>();
        ProductPackage product = new ProductPackage();
        product.mName = "X-Updater-Java-Client";

        product.mDir = Config.INSTANCE.getProductDir().toString();
        product.mFiles = selectedFiles;

        products.add(product);

        // Listener for a run with no progress display: the progress callbacks do nothing, and
        // printError is the only one that acts.
        FileUpdaterAsync updater = new FileUpdaterAsync(
                Config.INSTANCE.getTempDir(),
                products,
                new NetworkAccessor(),
                new IFilesUpdateListener()
        {
            @Override
            public void startProgress(int inSize, String inContext)
            {

            }

            @Override
            public void updateProgressContext(String inContext)
            {

            }

            @Override
            public void progressValue(int inCurr, String inContext)
            {

            }

            @Override
            public void printError(String inErrorText)
            {
                // inErrorText is passed as the {0} parameter rather than as the message, so braces
                // inside it are not read as format placeholders.
                mLog.log(Level.SEVERE, "{0}", inErrorText);
                UiUtils.showErrorLookAtLog();
            }

            @Override
            public void endProgress(boolean inResult)
            {

            }
        }
        );

        Thread thread = new Thread(updater);
        thread.start();

        // Waiting for the updater thread keeps the updated jar from being launched while its files
        // are still being written.
        thread.join();

        // Run updated package with "internalIDeleteDirOnExist"  for deferred deletion.
        runUpdatedVersion(Paths.get(line.getOptionValue(CommLine.CL_DELETE_DIR_ON_EXIT)));

        // The install stage never falls through to normal startup; the relaunched program carries
        // on from here.
        System.exit(0);
        return true;
    }

    /**
     * Starts the installed jar from the product directory without waiting for it, handing on the
     * temp directory so the new process deletes it at exit. Throws IOException when no file named
     * Config.getProgramFileName() exists in the product directory.
     */
    private static void runUpdatedVersion(Path inDirForDelete) throws Exception
    {
        String filePath = Paths.get(Config.INSTANCE.getProductDir().toString(), Config.getProgramFileName()).toString();
        if(!new File(filePath).exists())
        {
            throw new IOException("The file doesn't exist: " + filePath);
        }

        List<String> params = new ArrayList<>();
        params.add("java");
        params.add("-jar");
        params.add(filePath);

        // Run after itself update
        params.add("-" + CommLine.CL_RUN_AFTER_UPDATE);

        // Defer deletion of the given dir
        params.add("-" + CommLine.CL_DELETE_DIR_ON_EXIT);
        params.add(inDirForDelete.toString());

        mLog.log(Level.INFO, "Trying to run updated version: " + String.join(" ", params));

        ProcessBuilder pb = new ProcessBuilder(params);
        // Merges the child's stderr into its stdout; neither stream is read here.
        pb.redirectErrorStream(true);
        pb.start();
    }

    // Self-update of the program:
    // - create temp directory;
    // - copy the program file to the temp directory;
    // - run the copied program with command line switch -internalItselfUpdate;
    // - on the startup new copied program updates its own package;
    // - run the updated program and exits.
    public static void run(ProductInfo inPackage, ArrayList<FileInfo> inFiles)
            throws Exception
    {
        // Never returns normally: once the copy is started it calls System.exit, so callers must
        // finish any other work before calling run.
        mLog.log(Level.INFO, "============================================");
        mLog.log(Level.INFO, "Run self-update install self-update");

        // Create temp dir and get its path.
        TempDirectory tmpDir = new TempDirectory("x-updater-self-update-");
        mLog.log(Level.INFO, "Temp dir: " + tmpDir.getPath());

        // Save selected files to temp dir.
        Path pathFiles = saveSelectedFiles(tmpDir.getPath(), inFiles);
        mLog.log(Level.INFO, "Save selected files to: " + pathFiles);

        // Save update package to temp dir.
        Path pathPackage = saveUpdatePackage(tmpDir.getPath(), inPackage);
        mLog.log(Level.INFO, "Save install self-update package to: " + pathPackage);

        // Copy current program to temp dir
        Path pathToThisJar = FileUtils.getJarFilePath(SelfUpdater.class);
        // Keeps only the jar's file name: for /opt/app/updater.jar, getName(getNameCount() - 1)
        // gives updater.jar, so the copy lands at tmpDir/updater.jar.
        Path destToRun = Paths.get(tmpDir.getPath().toString(), pathToThisJar.getName(pathToThisJar.getNameCount() - 1).toString());
        mLog.log(Level.INFO, "Copy this jar: " + pathToThisJar + " to temp dir: " + destToRun);
        // REPLACE_EXISTING lets the copy overwrite a file of the same name already in the temp
        // directory instead of failing.
        Path fileToRun = Files.copy(pathToThisJar, destToRun, StandardCopyOption.REPLACE_EXISTING);
        mLog.log(Level.INFO, "Copied jar: " + fileToRun);

        List<String> params = new ArrayList<>();
        params.add("java");
        params.add("-jar");

        // Run self-update jar file from tmp dir
        params.add(fileToRun.toString());

        // Self-update install.
        params.add("-" + CommLine.CL_START_UPDATE);

        // Log file for self-update
        params.add("-" + CommLine.CL_LOG);
        // The install stage writes to a sibling log, e.g. updater.log becomes
        // updater.log.self-update, keeping its output apart from this process's log.
        params.add(Config.INSTANCE.getLogFile().toString() + ".self-update");

        // Absolute path to the main folder of the product to be updated
        params.add("-" + CommLine.CL_PRODUCT_DIR);
        // The product directory is where this jar sits now; the copy's own location would be the
        // temp directory.
        params.add(FileUtils.getJarContainingDir(SelfUpdater.class));

        // Internal file with update package description (ProductInfo.class structure)
        params.add("-" + CommLine.CL_UPDATE_PACKAGE_FILE);
        params.add(pathPackage.toString());

        // Internal list of selected files for self update (ArrayList<FileInfo> structure)
        params.add("-" + CommLine.CL_SELECTED_FILES);
        params.add(pathFiles.toString());

        // Temp directory to be deleted after update.
        params.add("-" + CommLine.CL_DELETE_DIR_ON_EXIT);
        params.add(tmpDir.getPath().toString());

        ProcessBuilder pb = new ProcessBuilder(params);

        mLog.log(Level.INFO, "[SELF-UPD-CMD] Run command line: " + String.join(" ", params));

        // The child is neither waited for nor has its output read before this process exits.
        pb.start();

        mLog.log(Level.INFO, "Exit");
        mLog.log(Level.INFO, "============================================");
        System.exit(0);
    }

    /**
     * Writes the ProductInfo with Java serialization to a new uniquely named file in inFolder,
     * shaped like X-Updater<random>UpdatePackage.tmp, and returns its path for the command line.
     * Append mode has no effect here because createTempFile has just made the file empty.
     */
    private static Path saveUpdatePackage(Path inFolder, ProductInfo inPackage) throws IOException
    {
        ObjectOutputStream oos = null;
        FileOutputStream fout = null;
        Path path;
        try
        {
            path = Files.createTempFile(inFolder, "X-Updater", "UpdatePackage.tmp");
            fout = new FileOutputStream(path.toString(), true);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(inPackage);
        }
        finally
        {
            if(fout != null)
            {
                fout.close();
            }

            if(oos != null)
            {
                oos.close();
            }
        }

        return path;
    }

    /**
     * Same scheme as saveUpdatePackage but for the file list, with suffix FileInfoList.tmp;
     * loadSelectedFiles reads it back in the install process.
     */
    private static Path saveSelectedFiles(Path inFolder, ArrayList<FileInfo> inFiles) throws IOException
    {
        ObjectOutputStream oos = null;
        FileOutputStream fout = null;
        Path path;
        try
        {
            path = Files.createTempFile(inFolder, "X-Updater", "FileInfoList.tmp");
            fout = new FileOutputStream(path.toString(), true);
            oos = new ObjectOutputStream(fout);
            oos.writeObject(inFiles);
        }
        finally
        {
            if(fout != null)
            {
                fout.close();
            }

            if(oos != null)
            {
                oos.close();
            }
        }

        return path;
    }

    /**
     * Reads back the object written by saveUpdatePackage. A class missing from the classpath is
     * logged and yields null; other read errors propagate as IOException.
     */
    private static ProductInfo loadUpdatePackage(Path inPath) throws IOException
    {
        ObjectInputStream objectinputstream = null;
        FileInputStream streamIn = null;
        try
        {
            streamIn = new FileInputStream(inPath.toString());
            objectinputstream = new ObjectInputStream(streamIn);
            return (ProductInfo) objectinputstream.readObject();
        }
        catch(ClassNotFoundException e)
        {
            mLog.log(Level.SEVERE, "Problem with file reading: " + inPath, e);
            return null;
        }
        finally
        {
            if (streamIn != null)
            {
                streamIn.close();
            }

            if (objectinputstream != null)
            {
                objectinputstream.close();
            }
        }
    }

    /**
     * Reads the list written by saveSelectedFiles; the cast is unchecked, so elements are checked
     * as FileInfo only when used, and ClassNotFoundException is logged and gives null as in
     * loadUpdatePackage.
     */
    private static ArrayList<FileInfo> loadSelectedFiles(Path inPath) throws IOException
    {
        ObjectInputStream objectinputstream = null;
        FileInputStream streamIn = null;
        try
        {
            streamIn = new FileInputStream(inPath.toString());
            objectinputstream = new ObjectInputStream(streamIn);

            return (ArrayList<FileInfo>) objectinputstream.readObject();

        }
        catch(ClassNotFoundException e)
        {
            mLog.log(Level.SEVERE, "Problem with file reading: " + inPath, e);
            return null;
        }
        finally
        {
            if (streamIn != null)
            {
                streamIn.close();
            }

            if (objectinputstream != null)
            {
                objectinputstream.close();
            }
        }
    }
}
