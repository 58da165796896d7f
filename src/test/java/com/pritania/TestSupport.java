package com.pritania;

import com.google.gson.Gson;
import com.pritania.App.CommLine;
import com.pritania.App.Config;
import com.pritania.App.StateManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

// The update server stand-in of stubs/, a fresh config, and the means to drive the client's windows.
public class TestSupport
{
    public static final Gson GSON = new Gson();

    // the stand-in, started once for all the tests, serving the catalogue folder
    public static synchronized String host() throws Exception
    {
        if (mHost == null)
        {
            // The server writes its keystore, localhost.p12, into this folder, and the client's
            // trust store is then read from it.
            mCatalogue = Files.createTempDirectory("x-updater-catalogue-");
            int port;
            // Port 0 lets the OS pick a free port. The socket is closed here so the server process
            // can bind that same port.
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            // Runs the stub as a single-source program with this JVM's java. The relative path
            // means the tests must run from the project root.
            Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/UpdateServer.java", Integer.toString(port), mCatalogue.toString()).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.ISO_8859_1));
            // Blocks until the server reports it is listening. The keystore already exists at that
            // point, so the trust store below can be set.
            for (String line = out.readLine(); !line.startsWith("Update server stand-in listening"); line = out.readLine())
                ;
            // Set for the whole JVM, so the client's HTTPS trusts the self-signed certificate. The
            // password must match the stub's PASSWORD.
            System.setProperty("javax.net.ssl.trustStore", mCatalogue.resolve("localhost.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "x-updater");
            // Set last, so a start that throws leaves mHost null and the next call starts the
            // server again.
            mHost = "localhost:" + port;
        }
        return mHost;
    }

    // a product of the catalogue: each file given as location, content; snapshot folders are part of the location
    public static void catalogue(String inId, String... inFiles) throws Exception
    {
        host();
        // Arguments come in pairs. For example, ("p", "1/a.txt", "x") writes CATALOGUE/p/1/a.txt
        // with the content "x".
        for (int i = 0; i < inFiles.length; i += 2)
            write(mCatalogue.resolve(inId).resolve(inFiles[i]), inFiles[i + 1]);
    }

    public static Path write(Path inFile, String inContent) throws Exception
    {
        Files.createDirectories(inFile.getParent());
        // ISO_8859_1 gives one byte per char. A char above 255 is written as '?'.
        return Files.write(inFile, inContent.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String read(Path inFile) throws Exception
    {
        return new String(Files.readAllBytes(inFile), StandardCharsets.ISO_8859_1);
    }

    // a product info as the server would send it, its links pointing at the stand-in's product
    public static <T> T json(Class<T> inClass, String inJson) throws Exception
    {
        // HOST is replaced first. Every ' then becomes ", so no value can hold an apostrophe:
        // {'href':'HOST/a'} becomes {"href":"localhost:PORT/a"}.
        return GSON.fromJson(inJson.replace("HOST", host()).replace('\'', '"'), inClass);
    }

    // a new working dir whose config points at the stand-in, and Config initialised with it as ClientApp does
    public static CommLine initConfig(Path inProductDir, String... inConfigLines) throws Exception
    {
        Path workingDir = Files.createTempDirectory("x-updater-wd-");
        write(workingDir.resolve("x-updater.cnf"), "configVersion=3\nhost=https://" + host() + "\n" + String.join("\n", inConfigLines));
        CommLine cl = new CommLine(new String[] {"-workingDir", workingDir.toString(), "-productDir", inProductDir.toString(),
                "-log", workingDir.resolve("x-updater.log").toString(), "-noCheckItselfUpdate"});
        // Config.INSTANCE is one instance shared by every test in the JVM, so it is cleared before
        // each init.
        Config.INSTANCE.clear();
        Config.INSTANCE.init(cl);
        return cl;
    }

    // the client started as ClientApp starts it, showing Welcome
    public static StateManager start(Path inProductDir, String... inConfigLines) throws Exception
    {
        // Disposes the previous test's windows so the lookups below see only this client.
        closeWindows();
        return new StateManager(initConfig(inProductDir, inConfigLines));
    }

    public static void closeWindows()
    {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    // the wizard's step now shown (the index of its entry in the list on the left)
    public static int step()
    {
        return find(JList.class, l -> true).getSelectedIndex();
    }

    // the text of the page's text area
    public static String text()
    {
        return find(JTextArea.class, t -> true).getText();
    }

    public static void waitFor(BooleanSupplier inCondition) throws Exception
    {
        // Polls every 50 ms and gives up after 30 s.
        for (long end = System.currentTimeMillis() + 30000; !inCondition.getAsBoolean(); Thread.sleep(50))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
        }
        // Lets the event thread finish the events already queued before the caller goes on.
        SwingUtilities.invokeAndWait(() -> { });
    }

    public static <T extends Component> List<T> findAll(Class<T> inClass, Predicate<T> inTest)
    {
        List<T> out = new ArrayList<>();
        for (Window w : Window.getWindows())
        {
            // Dialogs are left out here; inDialog looks inside them.
            if (w.isShowing() && !(w instanceof JDialog))
                collect(w, inClass, inTest, out);
        }
        return out;
    }

    public static <T extends Component> T find(Class<T> inClass, Predicate<T> inTest)
    {
        List<T> all = findAll(inClass, inTest);
        if (all.isEmpty())
            throw new AssertionError("Not shown: " + inClass.getSimpleName());
        // The first match in the order the windows and their components are walked.
        return all.get(0);
    }

    private static <T extends Component> void collect(Component inComponent, Class<T> inClass, Predicate<T> inTest, List<T> inOut)
    {
        // A hidden component's children are skipped as well, even if they are visible themselves.
        if (!inComponent.isVisible())
            return;
        if (inClass.isInstance(inComponent) && inTest.test(inClass.cast(inComponent)))
            inOut.add(inClass.cast(inComponent));
        if (inComponent instanceof Container)
        {
            for (Component child : ((Container) inComponent).getComponents())
                collect(child, inClass, inTest, inOut);
        }
    }

    // a click on the button or checkbox of that text, once it is enabled, as the user makes it
    public static void click(String inText) throws Exception
    {
        Predicate<AbstractButton> enabled = b -> inText.equals(b.getText()) && b.isEnabled();
        waitFor(() -> !findAll(AbstractButton.class, enabled).isEmpty());
        AbstractButton button = find(AbstractButton.class, enabled);
        // The click runs on the event thread; the empty invokeAndWait after it returns once the
        // click has been handled.
        SwingUtilities.invokeLater(button::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    // the component of that class in the dialog that is open
    public static <T extends Component> T inDialog(Class<T> inClass) throws Exception
    {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows())
            {
                if (w instanceof JDialog && w.isShowing())
                    collect(w, inClass, c -> true, found);
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    // the message of the dialog that is open, which is then closed
    public static String closeDialog() throws Exception
    {
        JOptionPane pane = inDialog(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        // A null message gives the string "null".
        return String.valueOf(pane.getMessage());
    }

    public static Path tempDir(String inName) throws Exception
    {
        // A fresh parent folder, so the last part of the path is exactly inName.
        Path dir = Files.createTempDirectory("test-").resolve(inName);
        Files.createDirectories(dir);
        return dir;
    }

    public static boolean exists(Path inDir, String inLocation)
    {
        return new File(inDir.toFile(), inLocation).exists();
    }

    private static Path mCatalogue;
    private static String mHost;
}
