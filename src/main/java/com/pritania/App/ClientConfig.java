/*
 * Reads and writes a small properties file that marks a client as installer or updater. Config
 * loads it to check the mode, and its saveAsForUpdater calls saveAsUpdater to create it.
 */
package com.pritania.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ClientConfig extends Properties
{
	/**
	 * The mode defaults to installer when absent, so only the exact value updater returns true.
	 */
	public boolean isUpdater()
	{
		return (super.getProperty("mode", "installer").equals("updater"));
	}
	
	/**
	 * A missing file is not an error and leaves the map empty, so isUpdater then reports false.
	 */
	public void load(Path inPath) throws Exception
	{
		if (Files.exists(inPath))
		{
			try (FileInputStream fileStream = new FileInputStream(inPath.toString()))
			{
				load(fileStream);
			}
		}
	}
	
	/**
	 * Refuses to overwrite an existing file, and writes config version 1 with mode=updater.
	 */
	public static void saveAsUpdater(Path inFilePath) throws Exception
	{
		if (Files.exists(inFilePath))
			throw new IOException(inFilePath.toString() + " file is already exist.");
		FileUtils.writeStringToFile(new File(inFilePath.toString()), "configVersion=" + mActualConfVersion +"\nmode=updater", Charset.forName("UTF-8"));
	}
	
	
	// VARS
	private static final int mActualConfVersion = 1;	
}
