/*
 * Tests how the Welcome page checks and saves its entries and loads another folder's config, and
 * how StateSelfUpdateCheck chooses between the self-update page and Welcome. Text is typed on the
 * Swing event thread, while clicks, dialogs and lookups go through TestSupport helpers that find
 * components by their text. The self-update case serves two catalogues built from the client's own
 * compiled Config class, one that matches the client and one with an extra jar.
 */
package com.pritania.Gui.States;

import static com.pritania.TestSupport.catalogue;
import static com.pritania.TestSupport.click;
import static com.pritania.TestSupport.closeDialog;
import static com.pritania.TestSupport.find;
import static com.pritania.TestSupport.findAll;
import static com.pritania.TestSupport.inDialog;
import static com.pritania.TestSupport.json;
import static com.pritania.TestSupport.read;
import static com.pritania.TestSupport.start;
import static com.pritania.TestSupport.step;
import static com.pritania.TestSupport.tempDir;
import static com.pritania.TestSupport.text;
import static com.pritania.TestSupport.waitFor;
import static com.pritania.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritania.App.Config;
import com.pritania.App.StateManager;
import com.pritania.FileSys.FileUtils;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

// The self-update check and the Welcome page.
public class StartTest
{
    private static void type(JTextField inField, String inText) throws Exception
    {
        // Sets the text on the event thread and waits until it is done, so the next click sees the
        // new text.
        SwingUtilities.invokeAndWait(() -> inField.setText(inText));
    }

    @Test
    public void welcomeRefusesShortEntriesAndSavesGoodOnes() throws Exception
    {
        Path product = tempDir("product");
        start(product, "login=pilot", "key=KEY-1");

        List<JTextField> fields = findAll(JTextField.class, f -> true);
        // The fields are taken in the order PageWelcome adds them: login, license key, folder.
        JTextField login = fields.get(0), key = fields.get(1), dir = fields.get(2);
        assertEquals(1, step());
        assertEquals("pilot", login.getText());
        assertEquals("KEY-1", key.getText());
        assertEquals(product.toString(), dir.getText());

        // another product folder chosen with Browse: its own config is loaded
        Path other = tempDir("other");
        // The other folder gets its own config with other entries, so loading it shows in the
        // fields.
        write(other.resolve("x-updater/x-updater.cnf"), "login=captain\nkey=KEY-9");
        click("Browse...");
        JFileChooser chooser = inDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(other.toFile());
            chooser.approveSelection();
        });
        // The config is loaded after NEW_DIR_SELECTED is fired, so the test waits for the login to
        // change; Config's product folder then follows the choice.
        waitFor(() -> login.getText().equals("captain"));
        assertEquals(other.toString(), dir.getText());
        assertEquals(other, Config.INSTANCE.getProductDir());
        assertEquals("KEY-9", key.getText());

        // ab is two characters, under the minimum of 3 the dialog asks for.
        type(login, "ab");
        click("Next");
        assertTrue(closeDialog().contains("login"));
        type(login, "pilot");
        // k and a space are also too short for the license key.
        type(key, "k ");
        click("Next");
        assertTrue(closeDialog().contains("license key"));
        type(key, "KEY-2");
        // An empty folder is refused too; each refusal leaves the wizard on step 1.
        type(dir, "");
        click("Next");
        assertTrue(closeDialog().contains("folder"));
        assertEquals(1, step());

        type(dir, product.toString());
        click("Next");
        waitFor(() -> step() == 2);
        // With Remember ticked, the accepted key is both in Config and written to the product's
        // config.
        assertEquals("KEY-2", Config.INSTANCE.getProperty("key"));
        assertTrue(read(product.resolve("x-updater/x-updater.cnf")).contains("key=KEY-2"));

        // not remembered: the entries are cleared from the config
        waitFor(() -> find(javax.swing.JButton.class, b -> b.getText().equals("Back")).isEnabled());
        click("Back");
        waitFor(() -> step() == 1);
        // The click unticks Remember, and Config stores authenticateRemember=false at once.
        click("Remember");
        assertEquals("false", Config.INSTANCE.getProperty("authenticateRemember"));
        click("Next");
        waitFor(() -> step() == 2);
        // With Remember off, Next leaves the login and key in Config empty.
        assertEquals("", Config.INSTANCE.getProperty("login"));
        assertEquals("", Config.INSTANCE.getProperty("key"));
    }

    // Behind the licence check: the client's own files are compared with the server's list of the client's product.
    private static int selfUpdateCheck(String inClientProduct) throws Exception
    {
        StateManager manager = start(tempDir("product"));
        // Step 5 is shown first so the test can tell when the check moves to another page.
        manager.setState(new StateFinish(null, true, new RelProductList()));
        waitFor(() -> step() == 5);

        StateSelfUpdateCheck check = new StateSelfUpdateCheck(manager);
        // mNetwork is set through reflection to a real NetworkAccessor, so the file list comes
        // from the test server.
        Field network = StateSelfUpdateCheck.class.getDeclaredField("mNetwork");
        network.setAccessible(true);
        network.set(check, new NetworkAccessor());
        // Called directly as if the server had answered with release snapshot 2, whose files come
        // from the named catalogue.
        check.finishCheckForUpdate(json(ProductInfo.class, "{'name': 'X-Updater', 'snapshots': [{'type': 'release', 'number': 2,"
                + "'fullDesc': 'The new client.', '_links': {'xu:files': {'href': 'HOST/products/" + inClientProduct + "/files'}}}]}"));

        waitFor(() -> step() != 5);
        return step();
    }

    @Test
    public void aNewerClientLeadsToTheSelfUpdatePageAndNoneToWelcome() throws Exception
    {
        // the client's folder: the one that holds its code
        Path client = Paths.get(FileUtils.getJarContainingDir(StateSelfUpdateCheck.class));
        // The path of Config.class relative to the client folder, with forward slashes, so the
        // catalogue serves it at the same place the client holds it.
        Path own = Paths.get(StateSelfUpdateCheck.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve("com/pritania/App/Config.class");
        String location = client.relativize(own).toString().replace('\\', '/');

        // client-same holds only an identical copy of Config.class, so nothing differs and the
        // check goes to Welcome; client-newer adds a jar the client lacks, so it leads to the
        // self-update page, which shows the snapshot's description.
        catalogue("client-same", "1/" + location, read(own));
        catalogue("client-newer", "1/" + location, read(own), "1/X-Updater-Client.jar", "the newer client");

        assertEquals(IState.eState.WELCOME.value, selfUpdateCheck("client-same"));
        assertEquals(IState.eState.SELF_UPDATE_AGREE.value, selfUpdateCheck("client-newer"));
        assertEquals("The new client.", text());
    }
}
