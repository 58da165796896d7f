/*
 * Tests the Information step: the login check against the server, the choice of snapshot by the
 * alpha and beta boxes, blocked products, and how server errors become messages for the user. Some
 * tests go through the StateManager and the real page, others feed a ProductInfo straight into the
 * state's listener methods. The error and snapshot rules are tested without the GUI, through
 * UpdateCheckAsync with a fake network accessor and through removeUnnecessarySnapshots.
 */
package com.pritania.Gui.States;

import static com.pritania.TestSupport.catalogue;
import static com.pritania.TestSupport.click;
import static com.pritania.TestSupport.closeDialog;
import static com.pritania.TestSupport.find;
import static com.pritania.TestSupport.host;
import static com.pritania.TestSupport.json;
import static com.pritania.TestSupport.start;
import static com.pritania.TestSupport.step;
import static com.pritania.TestSupport.tempDir;
import static com.pritania.TestSupport.text;
import static com.pritania.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pritania.App.Config;
import com.pritania.App.StateManager;
import com.pritania.Business.INetworkAccessor;
import com.pritania.Business.UpdaterAsync.IUpdateCheckListener;
import com.pritania.Business.UpdaterAsync.UpdateCheckAsync;
import com.pritania.Domain.Authentication;
import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.HTTPExceptionEx;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;

// The Information page.
public class InformationTest
{
    /**
     * Finds a button by its exact text.
     */
    private static boolean enabled(String inButton)
    {
        return find(JButton.class, b -> b.getText().equals(inButton)).isEnabled();
    }

    @Test
    public void theServerRefusesTheLoginAndTheUserGoesBack() throws Exception
    {
        start(tempDir("product"), "login=pilot", "key=KEY-1");
        click("Next");
        // Back is enabled only once the server's answer is in, so waiting on it waits for the
        // check to end.
        waitFor(() -> step() == 2 && enabled("Back"));
        assertTrue(text().startsWith("Getting information from the server..."));
        assertTrue(text().contains("Incorrect user name or license key (401)"));
        // After a refused login Next stays off; the user can only go back.
        assertFalse(enabled("Next"));
        click("Back");
        waitFor(() -> step() == 1);
    }

    @Test
    public void aServerWithTheCertificateOfAnotherHostGetsNoLogin() throws Exception
    {
        // both names lead to the stand-in (src/test/hosts), whose certificate is for localhost only
        for (String name : new String[] {"maker.example.localhost", "update.maker.example"})
        {
            // The test server's address with localhost replaced by another name, so the same port
            // is reached under a name its certificate does not cover.
            start(tempDir("product"), "login=pilot", "key=KEY-1", "host=https://" + host().replace("localhost", name));
            click("Next");
            waitFor(() -> step() == 2 && enabled("Back"));
            // No 401 appears, since the request fails before the server can answer with a status;
            // only the general message is shown.
            assertFalse(text().contains("(401)"));
            assertTrue(text().contains("See the log for more information"));
        }
    }

    // the product's information as the server gives it behind the licence check
    private static void informationOf(ProductInfo inProduct) throws Exception
    {
        StateManager manager = start(tempDir("product"));
        StateInformation information = new StateInformation(manager, new Authentication("pilot", "KEY-1"));
        manager.setState(information);
        // The state first asks the real server with this login; waiting for Back makes sure that
        // check has ended before the product is fed in.
        waitFor(() -> step() == 2 && enabled("Back"));
        find(JButton.class, b -> b.getText().equals("Back")).setEnabled(false); // as it is while the server is asked
        // Calling start and then finish plays the part of a successful check, with the given
        // product in place of the server's answer.
        information.startCheckForUpdate();
        information.finishCheckForUpdate(inProduct);
    }

    private static String snapshot(String inType, int inNumber)
    {
        // Each snapshot's files link points at products/info/files, the catalogue that the
        // snapshot test serves.
        return "{'type': '" + inType + "', 'number': " + inNumber + ", 'fullDesc': 'What is new in " + inType + ".',"
                + "'_links': {'xu:files': {'href': 'HOST/products/info/files'}}}";
    }

    @Test
    public void theSnapshotToInstallFollowsTheBoxes() throws Exception
    {
        // Snapshot 3, the beta, serves one file, which is why step 3 reports Files to add: 1 once
        // beta is chosen.
        catalogue("info", "3/readme.txt", "beta");
        ProductInfo product = json(ProductInfo.class, "{'name': 'Plane', 'distributor': 'Maker', 'subProducts': [],"
                + "'_links': {'xu:relations': {'href': 'HOST/products/info/relations'}},"
                + "'snapshots': [" + snapshot("release", 2) + "," + snapshot("beta", 3) + "," + snapshot("alpha", 4) + "]}");
        informationOf(product);

        assertEquals("Maker: Plane", find(JLabel.class, l -> l.getText().contains("Plane")).getText());
        assertTrue(find(JCheckBox.class, c -> c.getText().equals("Alpha version")).isShowing());
        // With no box ticked the release snapshot and its description are shown.
        assertTrue(text().contains("updated to [release] version"));
        assertTrue(text().contains("What is new in release."));

        click("Beta version");
        // Ticking Beta opens a dialog about being a beta tester; once it is closed the choice
        // takes effect and is saved in Config.
        assertTrue(closeDialog().contains("beta tester"));
        waitFor(() -> text().contains("updated to [beta] version"));
        assertTrue(Config.INSTANCE.getBetaEnabled());

        click("Next");
        waitFor(() -> step() == 3);
        // Next leaves only the chosen snapshot, beta, on the same ProductInfo object that was
        // passed in.
        assertEquals(1, product.mSnapshots.length);
        assertEquals("beta", product.mSnapshots[0].mType);
        waitFor(() -> text().contains("Files to add: 1"));
    }

    @Test
    public void aBlockedProductShowsItsReasonAndNoNextButBack() throws Exception
    {
        informationOf(json(ProductInfo.class, "{'name': 'Plane', 'blockMessage': 'Refunded.', 'snapshots': [" + snapshot("release", 2) + "]}"));
        waitFor(() -> text().contains("Product is blocked reason:\n\tRefunded."));
        // Next off and Back on: a blocked product can't be installed, and the user can only go
        // back.
        assertFalse(enabled("Next"));
        assertTrue(enabled("Back"));
    }

    @Test
    public void theServersErrorsAreToldToTheUser() throws Exception
    {
        // Each exception thrown by getProductInfo is paired with part of the message expected; 429
        // carries a wait of 15 shown in minutes, and 202 counts as a busy server.
        Object[][] cases = {
                {new HTTPExceptionEx(401), "Incorrect user name or license key (401)"},
                {new HTTPExceptionEx(403), "Incorrect user name or license key (403)"},
                {new HTTPExceptionEx(429, "15"), "try again after 15 minutes."},
                {new HTTPExceptionEx(404), "Not found"},
                {new HTTPExceptionEx(500), "Internal Server Error"},
                {new HTTPExceptionEx(202), "Server is busy, try again later (202)"},
                {new SocketTimeoutException(), "Connection timeout"},
        };
        for (Object[] c : cases)
        {
            StringBuilder said = new StringBuilder();
            // run() is called directly on this thread, so the listener has been called by the time
            // the assertions run.
            new UpdateCheckAsync(new Authentication("pilot", "KEY-1"), new INetworkAccessor()
            {
                public ProductInfo getProductInfo(String inLogin, String inKey) throws Exception
                {
                    throw (Exception) c[0];
                }
                public ArrayList<FileInfo> getFileList(URL inLink) { return null; }
                public void downloadFile(URL inUrl, Path inPath) { }
                public RelProductList getRelatedProduct(URL inLink) { return null; }
            }, new IUpdateCheckListener()
            {
                public void startCheckForUpdate() { }
                public void finishCheckForUpdate(ProductInfo inInfo) { said.append(" finished:" + inInfo); }
                public void printCheckForUpdateError(String inMessage) { said.append(inMessage); }
            }).run();
            assertTrue(said.toString(), said.toString().contains((String) c[1]));
            // Even after an error the listener's finish is called, with null, and after the error
            // message.
            assertTrue(said.toString().endsWith(" finished:null"));
        }
    }

    @Test
    public void theSnapshotFallsBackFromAlphaToBetaToRelease() throws Exception
    {
        // For example, alpha wanted but only release and beta served: alpha is missing, so beta is
        // kept.
        String[][] cases = {
                // wanted (alpha, beta), snapshots served, snapshot kept
                {"alpha", "release,beta,alpha", "alpha"},
                {"alpha", "release,beta", "beta"},
                {"alpha", "release", "release"},
                {"beta", "release,beta,alpha", "beta"},
                {"beta", "release", "release"},
                {"release", "release,beta,alpha", "release"},
        };
        for (String[] c : cases)
        {
            StringBuilder snapshots = new StringBuilder();
            for (String type : c[1].split(","))
                snapshots.append(snapshots.length() == 0 ? "" : ",").append("{'type': '" + type + "'}");
            ProductInfo product = json(ProductInfo.class, "{'subProducts': [], 'snapshots': [" + snapshots + "]}");
            // Only one of the two flags is ever true here; release passes both as false.
            product.removeUnnecessarySnapshots(c[0].equals("alpha"), c[0].equals("beta"));
            assertEquals(1, product.mSnapshots.length);
            assertEquals(c[0] + " of " + c[1], c[2], product.mSnapshots[0].mType);
        }

        // A list with no release, beta or alpha snapshot makes removeUnnecessarySnapshots throw,
        // whichever box is ticked.
        for (boolean alpha : new boolean[] {true, false})
        {
            try
            {
                json(ProductInfo.class, "{'subProducts': [], 'snapshots': [{'type': 'other'}]}").removeUnnecessarySnapshots(alpha, !alpha);
                fail("no snapshot fits");
            }
            catch (Exception e)
            {
                assertEquals("Could't retrieve the necessary snapshot", e.getMessage());
            }
        }
    }
}
