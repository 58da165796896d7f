/*
 * Callbacks a file update task uses to report progress, errors and the final success flag.
 */
package com.pritania.Business.UpdaterAsync;

public interface IFilesUpdateListener {
	public void startProgress(int filesLength, String msg);
	public void updateProgressContext(String context);
	public void progressValue(int counter, String fileName);
	public void printError(String msg);
	public void endProgress(boolean isSuccess);
}
