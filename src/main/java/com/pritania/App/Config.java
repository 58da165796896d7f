/*
 * Holds the client's settings as one property map built from two files: the program config in the
 * working dir and the product config under the product dir. From that map it derives paths, host,
 * client type and HTTP identification strings. init must run first on INSTANCE: it resolves the
 * working, product and log paths from command-line options or jar-relative defaults, creates the
 * directories, loads and migrates both files, and then starts file logging. Setters change memory
 * only, and flush writes the whole map to both files. saveAsForUpdater marks a working dir as
 * updater and places the jar and its config into the product dir.
 */
package com.pritania.App;

import com.pritania.FileSys.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Config extends Properties
{	
	/**
	 * Order matters: the default log path lies inside the working dir, loading creates missing
	 * config files so their folders must exist first, and the logger banner reads the temp dir and
	 * the loaded cache setting.
	 */
	public void init(CommLine inCl) throws Exception
	{
		// init working dir
		setWorkingDir(Paths.get(inCl.getCl().getOptionValue(CommLine.CL_WORKING_DIR, Paths.get(FileUtils.getJarContainingDir(Config.class), working_dir_name).toString())));
		
		// init product dir
		mProductDir = Paths.get(inCl.getCl().getOptionValue(CommLine.CL_PRODUCT_DIR, Paths.get(FileUtils.getJarContainingDir(Config.class)).toString()));
	
		// init log file
		mLogFile = Paths.get(inCl.getCl().getOptionValue(CommLine.CL_LOG, Paths.get(getWorkingDir().toString(), "x-updater.log").toString()));
		
		// create working dirs
		createDirs();
		
		// load config file(s)
		loadFromFile();
		
		// init logger
		initLogger(inCl);
	}
	
	/**
	 * Every property goes to both files, so a key loaded from one file ends up in the other as
	 * well.
	 */
	public void flush()
	{
		saveToFile();
	}
	
	public String getTitle()
	{
		// For a public client the type prefix is empty, so the title starts with the jar
		// manifest's implementation title. For a test client it starts with TEST VERSION.
		return getProgramTypeName() + Config.class.getPackage().getImplementationTitle() + " " + ClientApp.getVersion();
	}
	
	/**
	 * An absent or unrecognised value, such as clientType=beta, falls back to public. Only test
	 * and dev pass through.
	 */
	private String getClientType()
	{
		if (!super.containsKey("clientType"))
			return CLIENT_TYPE_PUBLIC;
		
		String prop = super.getProperty("clientType");
		if (!prop.equals(CLIENT_TYPE_TEST) && !prop.equals(CLIENT_TYPE_DEV))
			return CLIENT_TYPE_PUBLIC;
		
		return prop;
	}	
	
	/**
	 * Any integer above zero enables the flag, so betaEnabled=2 counts as true. A non-integer
	 * value makes parseInt throw NumberFormatException.
	 */
	public boolean getBetaEnabled()
	{
		return (Integer.parseInt(super.getProperty("betaEnabled", "0")) > 0);
	}
	
	public boolean getAlphaEnabled()
	{
		return (Integer.parseInt(super.getProperty("alphaEnabled", "0")) > 0);
	}
	
	public void setBetaEnabled(boolean inVal)
	{
		super.setProperty("betaEnabled", Integer.toString( inVal ? 1 : 0));
	}	
	
	public void setAlphaEnabled(boolean inVal)
	{
		super.setProperty("alphaEnabled", Integer.toString( inVal ? 1 : 0));
	}
	
	/**
	 * A file without configVersion counts as version 0, so every migration in
	 * checkForVersionChanges applies to it.
	 */
	private int getConfigVersion()
	{
		return Integer.parseInt(super.getProperty("configVersion", "0"));
	}
	
	/**
	 * The value is stored under snapshotNum. Older files used packageVersion, which
	 * checkForVersionChanges moves into this key.
	 */
	public int getPackageVersion()
	{
		return Integer.parseInt(super.getProperty("snapshotNum", "0"));
	}
	
	public void setPackageVersion(int inVal)
	{
		super.setProperty("snapshotNum", Integer.toString(inVal));
	}

	/**
	 * Defaults to true when unset. Any value other than true, ignoring case, reads as false.
	 */
	public boolean getRememberState()
	{
		return Boolean.parseBoolean(super.getProperty("authenticateRemember", "true"));
	}

	public void setRememberState(boolean inState)
	{
		super.setProperty("authenticateRemember", Boolean.toString(inState));
	}
	
	// Path
	private void setWorkingDir(Path inDir)
	{
		mWorkingDir = inDir;
	}
	private Path getWorkingDir()
	{
		return mWorkingDir;
	}
	/**
	 * mTempDir is null until createDirs runs during init.
	 */
	public Path getTempDir()
	{
		return mTempDir.getPath();
	}
	public Path getLogFile()
	{
		return mLogFile;
	}
	private Path getConfigFile()
	{
		return Paths.get(getWorkingDir().toString(), config_file_name);
	}
	/**
	 * Resolves to product dir/x-updater/x-updater.cnf, which has the same file name as the program
	 * config.
	 */
	private Path getProductConfigFile()
	{
		return Paths.get(mProductDir.toString(), pritania_dir_name, config_file_name);
	}

	public Path getProductDir()
	{
		return mProductDir;
	}
	/**
	 * Only later saves and copies use the new dir. It does not create the x-updater folder there
	 * or reload the config.
	 */
	public void setProductDir(Path inDir)
	{
		mProductDir = inDir;
		mLog.log(Level.INFO, "Set new product dir: <" + inDir.toString() + ">");
	}	
	
	public static String getProgramFileName()
	{
		return program_file_name;
	}
	/**
	 * getClientType yields only the three known types, so the default branch matches the public
	 * case.
	 */
	private String getProgramTypeName()
	{
		switch (getClientType())
		{
			case CLIENT_TYPE_PUBLIC:
				return "";
				
			case CLIENT_TYPE_TEST:
				return "TEST VERSION ";
				
			case CLIENT_TYPE_DEV:
				return "DEV VERSION ";
				
			default:
				return "";
		}
	}	
	public String getClientLogin()
	{
		switch (getClientType())
		{
			case CLIENT_TYPE_PUBLIC:
				return CLIENT_LOGIN_PUB;
				
			case CLIENT_TYPE_TEST:
				return CLIENT_LOGIN_TEST;
				
			case CLIENT_TYPE_DEV:
				return CLIENT_LOGIN_DEV;
				
			default:
				return CLIENT_LOGIN_PUB;
		}
	}
	
	public static String getClientLicKey()
	{
		return CLIENT_LIC_KEY;
	}	
	/**
	 * Produces the agent name, a slash, and the version from ClientApp.
	 */
	public static String getHttpUserAgent()
	{
		return CLIENT_USER_AGENT + "/" + ClientApp.getVersion();
	}
	/**
	 * Format is os.name/os.version+os.arch, read from the running JVM's system properties.
	 */
	public static String getHttpPritaNiaOs()
	{
		return 
				System.getProperty("os.name") + "/" + 
				System.getProperty("os.version") + "+" + 
				System.getProperty("os.arch");
	}	
	public static String getJavaVersion()
	{
		return System.getProperty("java.version");
	}
	public static String getHttpPritaNiaJava()
	{
		return 
				System.getProperty("java.vendor") + "/" + 
				getJavaVersion();
	}	
	
	/**
	 * Only the exact values false, 0 and disable turn the cache off. An absent key, or anything
	 * else such as off or FALSE, leaves it on because equals is case-sensitive.
	 */
	public boolean isCacheDisabled()
	{
		if (!super.containsKey("cache")) return false;
		String prop = super.getProperty("cache");
		
		if (prop.equals("false")) return true;
		if (prop.equals("0")) return true;
		if (prop.equals("disable")) return true;
		
		return false;
	}
	/**
	 * On first use without a host key, this stores the default target URL and flushes, so a plain
	 * getter call can write both config files.
	 */
	public String getHost()
	{
		if (!super.containsKey("host"))
		{
			setHost(target_url);
			flush();
			return target_url;
		}

		return super.getProperty("host");
	}
	private void setHost(String host)
	{
		super.setProperty("host", host);
	}
	
	/**
	 * Needs mWorkingDir and mProductDir already set. It creates the working dir, product
	 * dir/x-updater, and a new temp dir with the x-updater- prefix.
	 */
	private void createDirs() throws Exception
	{
		FileUtils.createDirIfNotExist(mWorkingDir);
		createPritaNiaDir(mProductDir.toString());
		mTempDir = new TempDirectory("x-updater-");
		mTempDir.deleteOnExit();
	}
	public static void createPritaNiaDir(String productDir) throws Exception
	{
		FileUtils.createDirIfNotExist(Paths.get(productDir, pritania_dir_name));
	}
	
	public void saveAsForUpdater() throws Exception
	{
		// The marker goes into the current working dir before any switch, and an existing marker
		// is left unchanged.
		Path clientConfPath = Paths.get(mWorkingDir.toString(), client_config_file_name);
		
		// create updater client config
		if (!Files.exists(clientConfPath))
		{
			ClientConfig.saveAsUpdater(clientConfPath);
		}
		
		// get target working dir
		Path targetWorkingDir = Paths.get(getProductDir().toString(), pritania_dir_name);
		
		// check is it the updater already
		if (getWorkingDir().equals(targetWorkingDir))
		{
			// The client is already running from product dir/x-updater, where the program config
			// and the product config are the same file.
			flush();
		}
		else // copy itself
		{
			// create the updater config
			Config uc = (Config) INSTANCE.clone();
			
			// create target working dir
			FileUtils.createDirsIfNotExist(targetWorkingDir);
			
			// set new working dir
			uc.setWorkingDir(targetWorkingDir);
			// The clone keeps every property and the product dir, but its working dir is product
			// dir/x-updater. Its flush therefore writes x-updater.cnf there, which is also the
			// product config path. INSTANCE keeps its own working dir.
			uc.flush();
			
			// copy itself
			copySelfTo(getProductDir());
		}
	}
	/**
	 * Copies the running jar into dir under its own file name, replacing any file of that name.
	 */
	private static void copySelfTo(Path dir) throws Exception
	{
		Path source = FileUtils.getJarFilePath(Config.class);
		Path destination = Paths.get(dir.toString(), source.getFileName().toString());

		mLog.log(Level.INFO, "Copy itself: from <" + source + "> to: <" + destination + ">");
		Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
	}	
	
	/**
	 * Returns true only when the client-configuration marker in the working dir has mode=updater.
	 * A missing file, mode=installer, or a read error all give false, and the error is logged.
	 */
	public boolean isUpdater()
	{
		try
		{
			Path clientConfPath = Paths.get(mWorkingDir.toString(), client_config_file_name);
			if (!Files.exists(clientConfPath))
				return false;
			
			ClientConfig cc = new ClientConfig();
			cc.load(clientConfPath);
			
			return cc.isUpdater();
		}
		catch (Exception e)
		{
			mLog.log(Level.SEVERE, "Can't read client config, reason: " + e.toString());
		}
		
		return false;
	}
	
	// load / save
	public void loadFromFile()
	{
		// load program config
		loadFromFile(getConfigFile());
		
		// load product config
		loadFromFile(getProductConfigFile());
	}
	/**
	 * A missing file is first created empty, which needs the folders made by createDirs. load
	 * merges into the same map, so keys from the later product config override the program
	 * config's. Errors are logged and swallowed, which keeps whatever was already loaded.
	 */
	private void loadFromFile(Path inPath)
	{
		FileInputStream fileStream = null;
		try
		{
			File f = new File(inPath.toString());
			if (!f.exists()) 
			{
				f.createNewFile();
			}
			
			fileStream = new FileInputStream(inPath.toString());
			load(fileStream);

			// Migration runs once per file, right after that file's keys are merged in.
			checkForVersionChanges(inPath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mLog.log(Level.SEVERE, "", e);
		}
		finally
		{
			if (fileStream != null)
				try	{ fileStream.close(); }
				catch (Exception e) 
				{
					e.printStackTrace();
					mLog.log(Level.SEVERE, "", e);
				}
		}
	}
	private void checkForVersionChanges(Path inPath)
	{
		boolean changed = false;
		
		// getConfigVersion reads the merged map, so a product config without its own configVersion
		// inherits the value left by the program config's load or save. For versions below 2, an
		// empty host becomes the default target URL; otherwise http: in the host is replaced by
		// https:.
		if (getConfigVersion() < 2)
		{
			String host = super.getProperty("host", "");
			if (host.isEmpty()) 
				host = target_url;
			else
				host = host.replace("http:", "https:");
			setHost(host);
			changed = true;
		}
		// Versions below 3 move packageVersion into snapshotNum, so packageVersion=7 becomes
		// snapshotNum=7, and drop keys that are no longer read. A non-integer packageVersion
		// throws, and loadFromFile catches it before anything is saved.
		if (getConfigVersion() < 3)
		{
			// packageVersion => snapshotNum
			setPackageVersion(Integer.parseInt(super.getProperty("packageVersion", "0")));
			super.remove("packageVersion");
			
			// remove all unused params
			super.remove("mode");
			super.remove("lastProductPath");
			
			// clientPackageVersion is not used anymore
			super.remove("clientPackageVersion");
			
			changed = true;
		}
		
		if (changed)
		{
			// the file just loaded only: the product config is loaded after the program config
			saveToFile(inPath);
		}
	}
	private void saveToFile()
	{
		// store program config
		saveToFile(getConfigFile());
		
		// store product config
		saveToFile(getProductConfigFile());
	}
	/**
	 * configVersion is stamped with the current version 3 before storing, so the next load skips
	 * the migrations. Write errors are logged, not rethrown.
	 */
	private void saveToFile(Path inPath)
	{
		super.setProperty("configVersion", Integer.toString(mActualConfVersion));
		
		FileOutputStream fileStream = null;
		try
		{
			fileStream = new FileOutputStream(inPath.toString());
			super.store(fileStream, "ClientApp properties");
		}
		catch (Exception e)
		{
			mLog.log(Level.SEVERE, "", e);
		}
		finally
		{
			if (fileStream != null)
				try	{ fileStream.close(); }
				catch (Exception e) { mLog.log(Level.SEVERE, "", e); };
		}
	}
	
	/**
	 * Opens the log file with a FileHandler and then logs one INFO banner with client type, user
	 * agent, OS, Java, arguments, paths and a cache warning. It relies on init having already set
	 * the paths and temp dir and loaded the properties.
	 */
	private void initLogger(CommLine inCl) throws Exception
	{
        // This block configure the logger with handler and formatter
        FileHandler fh = new FileHandler(getLogFile().toString());

        
        SimpleFormatter formatter = new SimpleFormatter();
        fh.setFormatter(formatter);
        // The handler sits on the parent of this package's logger, so records logged through mLog
        // reach the file by parent propagation.
        mLog.getParent().addHandler(fh);		
		

		// log options
		String msg = "";
		
		msg += "\n\n\tGET SUPPORT FOR X-UPDATER AT: ";
		msg += SUPPORT_LINK;
		
		String programType = getProgramTypeName();
		// A public client has an empty type name, so the banner writes public instead.
		if (programType.isEmpty())
		{
			programType = CLIENT_TYPE_PUBLIC;
		}
		msg += "\n\n\t" + programType;
		
		// user agent
		msg += "\n\t" + getHttpUserAgent();		

		// os
		msg += "\n\tOs: " + getHttpPritaNiaOs();		
		
		// java
		msg += "\n\tJava: " + getHttpPritaNiaJava();
		
		msg += "\n";
		
		// comm arguments
		msg += "\n\tArguments:";
		for (String arg : inCl.getArgs())
		{
			msg += "\n\t\t";
			msg += arg;
		}
		
		msg += "\n";

		// working dirs
		msg += "\n\tWorking Dir: " + mWorkingDir;
		msg += "\n\tProduct Dir: " + mProductDir;
		msg += "\n\tTemp Dir: " + mTempDir.getPath();
		
		// log file
		msg += "\n\tLog file: " + mLogFile;
		
		// jar file
		msg += "\n\tJar File: " + FileUtils.getJarFilePath(Config.class);
		
		msg += "\n";

		// cache
		if (isCacheDisabled())
		{
			msg += "\n\tWARNING: Cache is turned off!";
			msg += "\n";
		}
		
		msg += "\n\n\tregex example for removing date line: .*dec 25.*\\r?\\n ";
		
		msg += "\n";		
		
		mLog.log(Level.INFO, msg);
	}
	
	
	// CONST
	public static final Config INSTANCE = new Config();

	public final static boolean debug = false;
	public final static boolean show_arguments = false;
	public final static boolean check_self_update = true;
	public final static boolean developing = false;
	public final static boolean use_https = true;
	
	/**
	 * use_https is true, so the URLs built below start with the https prefix.
	 */
	public final static String url_schema = use_https ? "https://" : "http://";

	/**
	 * This is the default host written by getHost, and by the version 1 migration when host is
	 * empty.
	 */
	private final static String target_url = url_schema + "downloads.example";
	private final static String source_url = url_schema + "downloads.example";
	
	public final static String SUPPORT_LINK = "http://helpdesk.example/ticket";

	// product name
	private final static String CLIENT_TYPE_PUBLIC = "public";
	private final static String CLIENT_TYPE_TEST = "test";
	private final static String CLIENT_TYPE_DEV = "dev";

	// login
	private final static String CLIENT_LOGIN_PUB = "<client-login>";
	private final static String CLIENT_LOGIN_DEV = "<dev-client-login>";
	private final static String CLIENT_LOGIN_TEST = "<test-client-login>";

	// key
	private final static String CLIENT_LIC_KEY = "<client-lic-key>";

	public final static String CLIENT_USER_AGENT = "X-Updater-Java-Client";	
	
	public final static String pritania_dir_name = "x-updater";
	/**
	 * Both names are x-updater, so the default working dir beside the jar and the folder inside
	 * the product dir share one name.
	 */
	public final static String working_dir_name = "x-updater";
	private final static String config_file_name = "x-updater.cnf";
	public final static String client_config_file_name = "client-configuration";
	private final static String program_file_name = "X-Updater-Client.jar";
	
	// LOG
	private static Logger mLog = Logger.getLogger(Config.class.getPackage().getName());	
	
	//  VARS
	private Path mProductDir;		// product folder
	private Path mWorkingDir;		// working dir
	private Path mLogFile;			// log file
	/**
	 * Set by createDirs during init. getTempDir and the log banner dereference it.
	 */
	private TempDirectory mTempDir;
	
	// only for the config
	private static final int mActualConfVersion = 3;
}
