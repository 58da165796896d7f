/*
 * Runs the client in a separate JVM in its internal self-update mode and checks that it copies the
 * files served for the client product into the product folder, then exits with status 0. The
 * product description and the selected file list are passed as Java-serialised files named on the
 * command line, the list being fetched from the test server beforehand.
 */
package com.pritania.Business;

import static com.pritania.TestSupport.catalogue;
import static com.pritania.TestSupport.host;
import static com.pritania.TestSupport.initConfig;
import static com.pritania.TestSupport.json;
import static com.pritania.TestSupport.read;
import static com.pritania.TestSupport.tempDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// The copy of the client started with -internalItselfUpdate installs the new client's files.
public class SelfUpdateInstallTest
{
    /**
     * Java-serialises one object to a file and returns its path; the child reads these from
     * -internalPackageFile and -internalSelectedFiles with the same classes, since it shares this
     * class path.
     */
    private static Path save(Path inFile, Object inObject) throws Exception
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(inFile.toFile())))
        {
            out.writeObject(inObject);
        }
        return inFile;
    }

    @Test
    public void theSelfUpdateInstallsTheSelectedFilesAndExits() throws Exception
    {
        // Serves two files for product client in snapshot 1; the path after 1/, such as
        // lib/notes.txt, is where the file is expected under the client folder.
        catalogue("client", "1/X-Updater-Client.jar", "the new client", "1/lib/notes.txt", "notes");
        Path root = tempDir("self-update");
        Path clientDir = Files.createDirectories(root.resolve("client"));
        initConfig(root);
        // The list is fetched as the client itself would, so the child gets real FileInfo entries.
        ArrayList<FileInfo> files = new NetworkAccessor().getFileList(new URL("https://" + host() + "/products/client/files?since=0"));
        ProductInfo product = json(ProductInfo.class, "{'name': 'X-Updater', 'snapshots': [{'type': 'release', 'number': 1}]}");

        // The child uses this JVM's java binary, class path and trust store settings, so it
        // reaches the same HTTPS server with the same certificate; its output goes to the out
        // file.
        Process client = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), "com.pritania.App.ClientApp",
                "-internalItselfUpdate", "-workingDir", root.resolve("wd").toString(), "-log", root.resolve("log").toString(),
                "-productDir", clientDir.toString(),
                "-internalPackageFile", save(root.resolve("package"), product).toString(),
                "-internalSelectedFiles", save(root.resolve("files"), files).toString(),
                "-internalIDeleteDirOnExist", root.resolve("wd").toString()).redirectErrorStream(true).redirectOutput(root.resolve("out").toFile()).start();

        // waitFor gives false if the child still runs after 60 seconds, so the test fails instead
        // of hanging.
        assertTrue(client.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, client.exitValue());
        assertEquals("the new client", read(clientDir.resolve("X-Updater-Client.jar")));
        assertEquals("notes", read(clientDir.resolve("lib/notes.txt")));
    }
}
