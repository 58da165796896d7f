/*
 * Drives StateFinish through the StateManager from TestSupport.start and checks both the text on
 * step 5 and what it leaves on disk. A finish after a good install writes updater mode to the
 * working folder's client-configuration, saves the product config and copies the client's own file
 * into the product folder. A cancelled finish writes neither client-configuration nor the copy.
 */
package com.pritania.Gui.States;

import static com.pritania.TestSupport.exists;
import static com.pritania.TestSupport.find;
import static com.pritania.TestSupport.json;
import static com.pritania.TestSupport.read;
import static com.pritania.TestSupport.start;
import static com.pritania.TestSupport.step;
import static com.pritania.TestSupport.tempDir;
import static com.pritania.TestSupport.text;
import static com.pritania.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritania.App.Config;
import com.pritania.App.StateManager;
import com.pritania.FileSys.FileUtils;
import com.pritania.NetworkApi.RelProductList;

import java.nio.file.Path;


import org.junit.Test;

// The Finish page.
public class FinishTest
{
    // the client's own file: the jar, or the folder of its classes in a build
    private static String ownFile() throws Exception
    {
        return FileUtils.getJarFilePath(Config.class).getFileName().toString();
    }

    @Test
    public void afterAGoodInstallTheClientBecomesTheProductsUpdater() throws Exception
    {
        Path product = tempDir("product");
        StateManager manager = start(product, "snapshotNum=2");
        // The log file's folder is the working folder, where client-configuration is expected.
        Path workingDir = Config.INSTANCE.getLogFile().getParent();

        // false marks a good end; the related product list adds the last line of the text.
        manager.setState(new StateFinish("Installation complete.", false, json(RelProductList.class,
                "{'Items': [{'Title': 'Other plane', 'Href': 'shop.example/other'}]}")));
        // The page appears asynchronously, so the test polls for step 5 rather than checking at
        // once.
        waitFor(() -> step() == 5);
        String text = text();
        assertTrue(text.startsWith("Installation complete.\n\nThank you for using our software."));
        assertTrue(text.endsWith("You may also be interested in these products:\nOther plane: shop.example/other"));

        assertTrue(read(workingDir.resolve("client-configuration")).contains("mode=updater"));
        assertTrue(read(product.resolve("x-updater/x-updater.cnf")).contains("snapshotNum=2"));
        assertTrue(exists(product, ownFile()));
        assertTrue(Config.INSTANCE.isUpdater());

        // Welcome again, as the product's updater: Browse is off
        manager.setState(new StateWelcome(manager));
        // Because isUpdater is now true, the new Welcome page disables Browse, so the product
        // folder can't be changed.
        assertFalse(find(javax.swing.JButton.class, b -> b.getText().startsWith("Browse")).isEnabled());
    }

    @Test
    public void cancelledItSavesNothing() throws Exception
    {
        Path product = tempDir("product");
        StateManager manager = start(product);
        Path workingDir = Config.INSTANCE.getLogFile().getParent();

        // No message, cancelled, no related products: the expected text starts with an empty line
        // where the message would be.
        manager.setState(new StateFinish(null, true, null));
        waitFor(() -> step() == 5);
        assertEquals("\nThank you for using our software.\nGet support for X-Updater at: http://updater-support.example/ticket",
                text());
        assertFalse(exists(workingDir, "client-configuration"));
        assertFalse(exists(product, ownFile()));
    }
}
