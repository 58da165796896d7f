/*
 * Parses the program arguments with Apache Commons CLI in the constructor and keeps both the raw
 * array and the parsed CommandLine for later lookups. Option names are public constants, so
 * callers query the same strings that were registered. A malformed argument list makes
 * construction throw, and ClientApp reports that through its startup error dialog.
 */
package com.pritania.App;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class CommLine 
{
	public CommLine(String[] inArgs) throws Exception
	{	
		mArgs = inArgs;
		
		// building comm line options
		Options options = new Options();
		
		// Options built this way take one value and use the same word for short and long form, so
		// "-log a.log" and "--log=a.log" both set it.
		options.addOption(Option.builder(CL_LOG).desc("full path to log file.").required(false).hasArg().longOpt(CL_LOG).build());
		options.addOption(Option.builder(CL_WORKING_DIR).desc("working dir.").required(false).hasArg().longOpt(CL_WORKING_DIR).build());
		options.addOption(Option.builder(CL_PRODUCT_DIR).desc("product dir.").required(false).hasArg().longOpt(CL_PRODUCT_DIR).build());
		// Plain flags take no value; callers test them with hasOption rather than reading a value.
		options.addOption(CL_NO_CHECK_ITSELF_UPDATE, false, "turns the self update off");		
		
		options.addOption(CL_START_UPDATE, false, "for internal use only.");
		options.addOption(CL_RUN_AFTER_UPDATE, false, "for internal use only.");
		options.addOption(Option.builder(CL_UPDATE_PACKAGE_FILE).desc("for internal use only.").required(false).hasArg().longOpt(CL_UPDATE_PACKAGE_FILE).build());
		options.addOption(Option.builder(CL_SELECTED_FILES).desc("for internal use only.").required(false).hasArg().longOpt(CL_SELECTED_FILES).build());
		options.addOption(Option.builder(CL_DELETE_DIR_ON_EXIT).desc("for internal use only.").required(false).hasArg().longOpt(CL_DELETE_DIR_ON_EXIT).build());
		
		// parse
		CommandLineParser parser = new DefaultParser();
		// DefaultParser throws ParseException for an unknown option or a value-taking option given
		// without its value, and the constructor passes that on.
		mCommandLine = parser.parse(options, inArgs);
		
	}
	
	public String[] getArgs()
	{
		// Returns the same array given to the constructor, not a copy.
		return mArgs;
	}
	
	public CommandLine getCl()
	{
		return mCommandLine;
	}
	
	// VARS
	public static final String CL_LOG = "log";
	public static final String CL_WORKING_DIR = "workingDir";
	public static final String CL_PRODUCT_DIR = "productDir";
	public static final String CL_NO_CHECK_ITSELF_UPDATE = "noCheckItselfUpdate";

	public static final String CL_START_UPDATE = "internalItselfUpdate";
	public static final String CL_RUN_AFTER_UPDATE = "internalRunAfterItselfUpdate";

	public static final String CL_UPDATE_PACKAGE_FILE = "internalPackageFile";
	public static final String CL_SELECTED_FILES = "internalSelectedFiles";
	/**
	 * Each constant's value is the exact text accepted on the command line, so changing a value
	 * changes which flag is recognized.
	 */
	public static final String CL_DELETE_DIR_ON_EXIT = "internalIDeleteDirOnExist";
	
	private String[] mArgs;
	private CommandLine mCommandLine;
}
