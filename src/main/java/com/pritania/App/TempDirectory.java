/*
 * Holds the path of a folder, either newly made in the system temp directory under a name prefix
 * or wrapped from a given path, and can remove that folder when the JVM shuts down.
 */
package com.pritania.App;

import com.pritania.FileSys.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

// A folder in the system's temp dir, which can be deleted with all it holds when the program exits.
public class TempDirectory
{
	public TempDirectory(String inPrefix) throws Exception
	{
		mPath = Files.createTempDirectory(inPrefix);
	}

	private TempDirectory(Path inPath)
	{
		mPath = inPath;
	}

	/**
	 * Wraps the path as given, without creating or checking the folder.
	 */
	public static TempDirectory fromPath(Path inPath)
	{
		return new TempDirectory(inPath);
	}

	public Path getPath()
	{
		return mPath;
	}

	public void deleteOnExit()
	{
		// Each call adds one more hook, and a failure inside the hook is only logged as a warning.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					FileUtils.deleteRecursive(mPath);
				}
				catch (Exception e)
				{
					mLog.log(Level.WARNING, "Can't delete the temp dir: " + mPath, e);
				}
			}
		});
	}

	private static Logger mLog = Logger.getLogger(TempDirectory.class.getPackage().getName());

	private final Path mPath;
}
