package com.pritania.Gui.States;

import static com.pritania.TestSupport.catalogue;
import static com.pritania.TestSupport.click;
import static com.pritania.TestSupport.closeDialog;
import static com.pritania.TestSupport.exists;
import static com.pritania.TestSupport.find;
import static com.pritania.TestSupport.inDialog;
import static com.pritania.TestSupport.initConfig;
import static com.pritania.TestSupport.json;
import static com.pritania.TestSupport.read;
import static com.pritania.TestSupport.start;
import static com.pritania.TestSupport.step;
import static com.pritania.TestSupport.tempDir;
import static com.pritania.TestSupport.text;
import static com.pritania.TestSupport.waitFor;
import static com.pritania.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pritania.App.Config;
import com.pritania.App.StateManager;
import com.pritania.Business.UpdaterAsync.FileUpdaterAsync;
import com.pritania.Business.UpdaterAsync.FilesVerificationAsync;
import com.pritania.Business.UpdaterAsync.IFilesUpdateListener;
import com.pritania.Business.UpdaterAsync.IFilesVerificationListener;
import com.pritania.Business.UpdaterAsync.ISearchInstalledProductsListener;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.Business.UpdaterAsync.SearchInstalledProductsAsync;
import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

// Verification and Installation.
public class VerifyInstallTest
{
    // snapshot 2 of the product "verify", snapshot 1 of its sub-product "verify-sub" placed through its detection
    private static ProductInfo product(String inSubProductDetection) throws Exception
    {
        // The relations list One, whose detection file productFolder writes beside the product,
        // and Other, which nothing installs. Snapshot 2 drops del.txt and adds new/miss.txt. The
        // single quotes are replaced here by hand because catalogue writes the text as given,
        // unlike json().
        catalogue("verify", "1/up.txt", "u1", "1/chg.txt", "c1", "1/del.txt", "d",
                "2/up.txt", "u2", "2/chg.txt", "c2", "2/new/miss.txt", "m",
                "relations.json", "{'Items': [{'Title': 'One', 'Href': 'shop.example/one', 'DirRestriction': 'Aircraft', 'Detection': ['One/one.acf']},"
                        .replace('\'', '"') + "{\"Title\": \"Other\", \"Href\": \"shop.example/other\", \"DirRestriction\": \"Aircraft\", \"Detection\": [\"Other/other.acf\"]}]}");
        // The sub-product's only snapshot holds plugin.txt, which the first test expects under
        // plugins/sub.
        catalogue("verify-sub", "1/plugin.txt", "p");
        // Only release snapshot 2, the highest in the catalogue, is offered. The sub-product is
        // located through the detection passed in, so a test can name a folder that exists ("One")
        // or one that doesn't ("Nowhere").
        return json(ProductInfo.class, "{'name': 'Plane', '_links': {'xu:relations': {'href': 'HOST/products/verify/relations'}},"
                + "'snapshots': [{'type': 'release', 'number': 2, '_links': {'xu:files': {'href': 'HOST/products/verify/files'}}}],"
                + "'subProducts': [{'name': 'Plugin', 'location': {'path': 'plugins/sub', 'detection': ['" + inSubProductDetection + "']},"
                + "'snapshots': [{'type': 'release', 'number': 1, '_links': {'xu:files': {'href': 'HOST/products/verify-sub/files'}}}]}]}");
    }

    // a product folder with snapshot 1 installed: up.txt already as the latest, chg.txt changed, miss.txt missing
    private static Path productFolder() throws Exception
    {
        // tempDir creates Aircraft, the folder named by the relations' DirRestriction, while Plane
        // is only made by the first write below.
        Path product = tempDir("Aircraft").resolve("Plane");
        write(product.resolve("up.txt"), "u2");
        write(product.resolve("chg.txt"), "changed here");
        write(product.resolve("del.txt"), "d");
        // This file beside Plane makes related product One count as installed and gives the
        // detection "One" a folder to find.
        write(product.resolveSibling("One/one.acf"), "installed");
        return product;
    }

    @Test
    public void verificationSelectsWhatDiffersAndInstallationPutsTheLatestInPlace() throws Exception
    {
        Path product = productFolder();
        StateManager manager = start(product, "snapshotNum=1");
        ProductInfo info = product("One");

        // Worked counts: the 2 to add are new/miss.txt and the sub-product's plugin.txt. The 1 to
        // update is chg.txt, since up.txt already holds u2. The 1 to delete is del.txt, which
        // snapshot 2 dropped.
        manager.setState(new StateVerify(manager, info, false, new NetworkAccessor()));
        // Verification ends in the background, so the summary is awaited before its counts are
        // read.
        waitFor(() -> text().contains("Download size"));
        assertTrue(text(), text().startsWith("Files to add: 2\nFiles to update: 1\nFiles to delete: 1\n"));

        // Next starts the installation, and step 5 is the finish page, the sixth entry of the
        // wizard's list.
        click("Next");
        waitFor(() -> step() == 5);
        assertTrue(text().startsWith("Installation complete."));
        // One is left out of the related products because its detection file exists, while Other
        // is offered with its link.
        assertTrue(text().contains("Other: shop.example/other"));
        assertFalse(text().contains("One: "));
        assertEquals("u2", read(product.resolve("up.txt")));
        assertEquals("c2", read(product.resolve("chg.txt")));
        assertEquals("m", read(product.resolve("new/miss.txt")));
        assertFalse(exists(product, "del.txt"));
        assertEquals("p", read(product.resolveSibling("plugins/sub/plugin.txt")));
        // The stored package version moves from the configured 1 to 2 only on success; the
        // wrong-hash test below keeps 1.
        assertEquals(2, Config.INSTANCE.getPackageVersion());

        // the folder now matches
        manager.setState(new StateVerify(manager, product("One"), false, new NetworkAccessor()));
        waitFor(() -> step() == 5 && text().startsWith("There are no files to update."));
    }

    // the products to install: one file of that location, hash and size 2, downloaded from snapshot 2's up.txt
    private static ArrayList<ProductPackage> oneFile(Path inDir, String inLocation, String inHash) throws Exception
    {
        // mDir is the folder the file's location is resolved against.
        ProductPackage files = new ProductPackage();
        files.mDir = inDir.toString();
        // The data link is always snapshot 2's up.txt whatever the location, so the tests using
        // this helper differ only in location and hash.
        files.mFiles = new ArrayList<>(Collections.singletonList(json(FileInfo.class, "{'location': '" + inLocation + "', 'hash': '"
                + inHash + "', 'size': 2, 'state': '1', '_links': {'xu:data': {'href': 'HOST/products/verify/data/2/up.txt'}}}")));
        return new ArrayList<>(Collections.singletonList(files));
    }

    @Test
    public void aDownloadWithAWrongHashEndsWithErrorsAndSavesNoSnapshot() throws Exception
    {
        Path product = tempDir("product");
        StateManager manager = start(product, "snapshotNum=1");
        // The hash "0123" doesn't match the download, so an error dialog opens; it is closed
        // first, then the finish page is awaited.
        manager.setState(new StateInstall(manager, oneFile(product, "up.txt", "0123"), product("One"), new RelProductList(), new NetworkAccessor()));
        assertTrue(closeDialog().startsWith("Incorrect file hash after unpack"));
        waitFor(() -> step() == 5);
        assertTrue(text().startsWith("Installation finished with errors."));
        // A failed installation leaves the version at the configured 1.
        assertEquals(1, Config.INSTANCE.getPackageVersion());
    }

    @Test
    public void anInstallationThatEndsWhileCancelIsConfirmedKeepsItsFinishPage() throws Exception
    {
        Path product = tempDir("product");
        StateManager manager = start(product, "snapshotNum=1");
        // The same hash is given to the location test below; here the installation completes with
        // it, so the failure there comes from the location alone.
        ArrayList<ProductPackage> files = oneFile(product, "up.txt", "270c1b084f3f146eb5787075158d9c53");
        ProductInfo info = product("One");
        // setState and the Cancel click run in one event-dispatch task, so Cancel is pressed
        // before any later event is handled. invokeLater keeps the test thread free, since the
        // modal confirmation would block an invokeAndWait until it closes.
        SwingUtilities.invokeLater(() -> {
            manager.setState(new StateInstall(manager, files, info, new RelProductList(), new NetworkAccessor()));
            find(JButton.class, b -> b.getText().equals("Cancel")).doClick();
        });
        assertTrue(String.valueOf(inDialog(JOptionPane.class).getMessage()).startsWith("Cancelling the update"));
        // The modal confirmation keeps events flowing, so the installation reaches its finish page
        // while the question is still open.
        waitFor(() -> step() == 5 && text().startsWith("Installation complete."));
        // The dialog's first button is Yes; answering it after the installation ended must leave
        // the finish page and the saved version 2 in place.
        SwingUtilities.invokeAndWait(inDialog(JButton.class)::doClick); // Yes
        // This empty task runs after any events that Yes queued, so the page is checked only once
        // they are handled.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(text().startsWith("Installation complete."));
        assertEquals(2, Config.INSTANCE.getPackageVersion());
    }

    @Test
    public void aProductWithoutRelationsShowsAnErrorDialog() throws Exception
    {
        StateManager manager = start(tempDir("product"));
        // The info has no relations link at all, and the config was started with no extra lines.
        ProductInfo info = json(ProductInfo.class, "{'name': 'Plane', '_links': {}}");
        // invokeLater, because the modal error dialog would otherwise block the test thread before
        // it could be inspected.
        SwingUtilities.invokeLater(() -> manager.setState(new StateVerify(manager, info, false, new NetworkAccessor())));
        assertEquals(JOptionPane.ERROR_MESSAGE, inDialog(JOptionPane.class).getMessageType());
        assertTrue(closeDialog().startsWith("Error, for more information see the log file"));
    }

    /**
     * One listener serves all three task types, keeping the last error and results so they can be
     * read once a synchronous run() returns.
     */
    private static class Listener implements IFilesVerificationListener, IFilesUpdateListener, ISearchInstalledProductsListener
    {
        public void startProgress(int inSize, String inContext) { }
        public void updateProgressContext(String inContext) { }
        public void progressValue(int inCurr, String inContext) { }
        public void printError(String inError) { mError = inError; }
        public void endProgress(ArrayList<ProductPackage> inResult) { mResult = inResult; }
        public void endProgress(boolean inResult) { mSucceeded = inResult; }
        public void endProgress(RelProductList inResult) { mRelated = inResult; }

        /**
         * Stays null until printError is called, so assertNull proves no error was reported.
         */
        String mError;
        ArrayList<ProductPackage> mResult;
        RelProductList mRelated;
        /**
         * Starts true so that a false value proves endProgress(false) was called.
         */
        boolean mSucceeded = true;
    }

    @Test
    public void theRulesOfVerificationAndInstallation() throws Exception
    {
        // fresh: the product's files are deleted but the updater's own, and every file of the latest is listed
        Path product = productFolder();
        // The updater's own config and client jar are laid in the product folder to check that a
        // fresh verification keeps them.
        write(product.resolve("x-updater/x-updater.cnf"), "configVersion=3");
        write(product.resolve("X-Updater-Client.jar"), "client");
        // initConfig without start opens no window; the tasks below run on the test thread, so the
        // listener fields are set when run() returns.
        initConfig(product, "snapshotNum=2");
        Listener fresh = new Listener();
        // The third argument asks for a fresh install, so all 3 files of snapshot 2 (up.txt,
        // chg.txt and new/miss.txt) come back as ADD.
        new FilesVerificationAsync(product, product("One"), true, false, new NetworkAccessor(), fresh).run();
        assertNull(fresh.mError);
        assertEquals(3, fresh.mResult.get(0).mFiles.size());
        for (FileInfo file : fresh.mResult.get(0).mFiles)
            assertEquals(FileInfo.eState.ADD, file.mState);
        assertFalse(exists(product, "up.txt") || exists(product, "del.txt"));
        assertTrue(exists(product, "x-updater/x-updater.cnf") && exists(product, "X-Updater-Client.jar"));

        // a sub-product whose detection finds no folder
        Listener lost = new Listener();
        // mResult stays null because the result callback is never reached when detection fails.
        new FilesVerificationAsync(product, product("Nowhere"), false, false, new NetworkAccessor(), lost).run();
        assertTrue(lost.mError.startsWith("Can't find necessary dir in the path: <" + product + "> with detection: <[Nowhere,]>"));
        assertNull(lost.mResult);

        // a location that climbs out of the product folder
        Listener out = new Listener();
        // The temp dir is the first argument and the product folder comes from the package's mDir.
        // ../outside.txt would resolve into the product's parent, which is checked afterwards for
        // the file.
        new FileUpdaterAsync(Config.INSTANCE.getTempDir(), oneFile(product, "../outside.txt", "270c1b084f3f146eb5787075158d9c53"), new NetworkAccessor(), out).run();
        assertTrue(out.mError.startsWith("File location is outside of the folder"));
        assertFalse(out.mSucceeded);
        assertFalse(exists(product.getParent(), "outside.txt"));

        // related products whose folder can't be found are not judged, nor is the next one of the same folder
        Listener related = new Listener();
        // Worked case: One's file exists in Aircraft, so it counts as installed and is dropped. No
        // Hangar folder exists, so Lost and Other go unjudged. Wanted's file is missing from
        // Aircraft, leaving it as the only entry.
        new SearchInstalledProductsAsync(product, json(RelProductList.class, "{'Items': ["
                + "{'Title': 'One', 'DirRestriction': 'Aircraft', 'Detection': ['One/one.acf']},"
                + "{'Title': 'Lost', 'DirRestriction': 'Hangar', 'Detection': ['lost.acf']},"
                + "{'Title': 'Other', 'DirRestriction': 'Hangar', 'Detection': ['Other/other.acf']},"
                + "{'Title': 'Wanted', 'DirRestriction': 'Aircraft', 'Detection': ['Wanted/wanted.acf']}]}"), related).run();
        assertEquals(1, related.mRelated.mRelProducts.size());
        assertEquals("Wanted", related.mRelated.mRelProducts.get(0).mTitle);
    }
}
