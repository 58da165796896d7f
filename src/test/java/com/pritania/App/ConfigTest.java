/*
 * Tests Config, the shared singleton, by initialising it from a command line of working folder,
 * product folder and log paths, then reading back the files it writes. Every test goes through
 * init, which clears the singleton first so the previous test's settings do not carry over. The
 * cases cover a first start, the migration of a version 1 config, and the rules behind updater
 * mode, the cache switch and the title.
 */
package com.pritania.App;

import static com.pritania.TestSupport.read;
import static com.pritania.TestSupport.tempDir;
import static com.pritania.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest
{
    /**
     * Reads a saved file straight from disk, so the assertions see what Config wrote rather than
     * what it holds in memory.
     */
    private static Properties load(Path inFile) throws Exception
    {
        Properties out = new Properties();
        try (FileInputStream in = new FileInputStream(inFile.toFile()))
        {
            out.load(in);
        }
        return out;
    }

    private static void init(Path inWorkingDir, Path inProductDir, Path inLog) throws Exception
    {
        // INSTANCE is one object shared by every test, so it is cleared before each init.
        Config.INSTANCE.clear();
        Config.INSTANCE.init(new CommLine(new String[] {"-workingDir", inWorkingDir.toString(),
                "-productDir", inProductDir.toString(), "-log", inLog.toString()}));
    }

    @Test
    public void initMakesTheWorkingDirItsConfigAndTheLog() throws Exception
    {
        Path root = tempDir("start");
        Path workingDir = root.resolve("wd");
        Path log = root.resolve("client.log");
        // Only the product folder is made beforehand; the working folder and the log exist
        // afterwards only because init creates them.
        Files.createDirectories(root.resolve("product"));

        init(workingDir, root.resolve("product"), log);

        Properties saved = load(workingDir.resolve("x-updater.cnf"));
        assertEquals("3", saved.getProperty("configVersion"));
        assertTrue(saved.getProperty("host").startsWith("https://"));
        assertTrue(Files.exists(root.resolve("product/x-updater/x-updater.cnf")));
        assertTrue(read(log).contains("GET SUPPORT FOR X-UPDATER AT"));
        assertTrue(read(log).contains("Working Dir: " + workingDir));
    }

    @Test
    public void anOldConfigIsMigrated() throws Exception
    {
        Path root = tempDir("old");
        // A version 1 config: after init it is at version 3, packageVersion=7 has become
        // snapshotNum=7, the http host is now https, and packageVersion and mode are gone.
        write(root.resolve("wd/x-updater.cnf"), "configVersion=1\npackageVersion=7\nhost=http://localhost:1\nmode=updater\n");
        write(root.resolve("product/x-updater/x-updater.cnf"), "configVersion=3\nsnapshotNum=9\n");

        init(root.resolve("wd"), root.resolve("product"), root.resolve("log"));

        Properties saved = load(root.resolve("wd/x-updater.cnf"));
        assertEquals("3", saved.getProperty("configVersion"));
        assertEquals("7", saved.getProperty("snapshotNum"));
        assertEquals("https://localhost:1", saved.getProperty("host"));
        assertNull(saved.getProperty("packageVersion"));
        assertNull(saved.getProperty("mode"));
        // the product's own config is read as it was
        assertEquals("9", load(root.resolve("product/x-updater/x-updater.cnf")).getProperty("snapshotNum"));
        // The package version comes from the product folder's config, 9, not from the migrated 7
        // in the working config.
        assertEquals(9, Config.INSTANCE.getPackageVersion());

        // one without a host gets the distributor's and keeps its version too
        write(root.resolve("wd2/x-updater.cnf"), "configVersion=1\npackageVersion=5\n");
        // product2 is not created by the test, so this init runs with no product config at all.
        init(root.resolve("wd2"), root.resolve("product2"), root.resolve("log"));
        saved = load(root.resolve("wd2/x-updater.cnf"));
        assertTrue(saved.getProperty("host").startsWith("https://"));
        assertEquals("5", saved.getProperty("snapshotNum"));
    }

    @Test
    public void theRulesOfTheSettings() throws Exception
    {
        Path root = tempDir("rules");
        init(root.resolve("wd"), root.resolve("product"), root.resolve("log"));

        // the client is a product's updater only when its client-configuration says so
        assertFalse(Config.INSTANCE.isUpdater());
        // The file is written after init and isUpdater still sees it, so the mode is read when
        // isUpdater is called, not kept from init.
        write(root.resolve("wd/client-configuration"), "configVersion=1\nmode=installer");
        assertFalse(Config.INSTANCE.isUpdater());
        write(root.resolve("wd/client-configuration"), "configVersion=1\nmode=updater");
        assertTrue(Config.INSTANCE.isUpdater());

        // the cache is off for false, 0 and disable only
        assertFalse(Config.INSTANCE.isCacheDisabled());
        for (String off : new String[] {"false", "0", "disable"})
        {
            Config.INSTANCE.setProperty("cache", off);
            assertTrue(off, Config.INSTANCE.isCacheDisabled());
        }
        // Any other value, such as true, leaves the cache on.
        Config.INSTANCE.setProperty("cache", "true");
        assertFalse(Config.INSTANCE.isCacheDisabled());

        // the client type names itself in the title, an unknown one is the public client
        assertFalse(Config.INSTANCE.getTitle().contains("VERSION"));
        Config.INSTANCE.setProperty("clientType", "test");
        assertTrue(Config.INSTANCE.getTitle().startsWith("TEST VERSION "));
        Config.INSTANCE.setProperty("clientType", "dev");
        assertTrue(Config.INSTANCE.getTitle().startsWith("DEV VERSION "));
        Config.INSTANCE.setProperty("clientType", "other");
        assertFalse(Config.INSTANCE.getTitle().contains("VERSION"));
        // Removed so the title goes back to the public form for whatever uses the singleton next.
        Config.INSTANCE.remove("clientType");
    }
}
