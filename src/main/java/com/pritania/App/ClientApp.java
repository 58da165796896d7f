/*
 * Starts the client by checking the Java runtime version, parsing the command line and
 * initializing the Config singleton, then builds a StateManager, which picks and shows the first
 * screen. Any failure during setup shows its stack trace in a dialog. Connection failures from
 * StateManager go to a user notification and other errors to a look-at-log dialog. Every failure
 * exits with status 1, and since System.exit halts the JVM before finally runs, Config is flushed
 * only when StateManager construction returns.
 */
package com.pritania.App;

import com.pritania.Gui.UiUtils;
import com.pritania.Gui.UserConnectionNotification;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

public class ClientApp
{
	
	public static void main(String[] args)
	{

		// initialize config
		CommLine cl = null;
		try
		{
			// check java version
			String javaVersion = Config.getJavaVersion();
			// "1.7.0_80" starts with "1." but not "1.8", so it is rejected; "1.8.0_202" passes,
			// and newer strings such as "11.0.2" lack the "1." prefix and pass too.
			if (javaVersion.startsWith("1.") && !javaVersion.startsWith("1.8"))
			{
				UiUtils.showIncorrectJavaVersion(javaVersion);
				System.exit(1);
			}
			
			// init comm line
			cl = new CommLine(args);
			
			// init config
			Config.INSTANCE.init(cl);
		} catch (Exception e)
		{
			e.printStackTrace();
			UiUtils.showCriticalDialog(null, "Can't start. reason: " + exceptionToString(e), "Error");
			System.exit(1);
		}
		
		// go!
		try
		{
			new StateManager(cl);
		}
		catch (HTTPException e)
		{
			mLog.log(Level.SEVERE, "Connection error", e);
			UserConnectionNotification.notify(e);
			System.exit(1);
		}
		catch (ConnectException e)
		{
			mLog.log(Level.SEVERE, "Connection error", e);
			UserConnectionNotification.notify(e);
			System.exit(1);
		}
		catch (Exception e)
		{
			mLog.log(Level.SEVERE, "Error", e);
			UiUtils.showErrorLookAtLog();
			System.exit(1);
		}
		finally
		{
			Config.INSTANCE.flush();
		}
	}	
	
	public static String getVersion()
	{
		// Reads the jar manifest's Implementation-Version, which is null when that attribute is
		// absent or the classes are not loaded from a jar.
		return ClientApp.class.getPackage().getImplementationVersion();
	}


	private static String exceptionToString(Exception e)
	{
		StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
	}

	private static Logger mLog = Logger.getLogger(ClientApp.class.getPackage().getName());
}
