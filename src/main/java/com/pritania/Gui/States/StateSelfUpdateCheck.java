/*
 * Runs the client's self-update check as a state in two background phases. First, a thread fetches
 * product info for the configured login and license key. Its listener callback then starts a
 * second thread that checks the directory holding this class's jar against that info. The result
 * picks the next state: an update-agreement state when any file is listed, otherwise the welcome
 * state. Both worker threads and the network accessor live in fields, so leaving the state can
 * interrupt and join whichever thread is still running.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;
import com.pritania.Business.UpdaterAsync.FilesVerificationAsync;
import com.pritania.Business.UpdaterAsync.IFilesVerificationListener;
import com.pritania.Business.UpdaterAsync.IUpdateCheckListener;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.Business.UpdaterAsync.UpdateCheckAsync;
import com.pritania.Domain.Authentication;
import com.pritania.FileSys.FileUtils;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

/**
 * Checks whether a newer version of the client itself is available.
 */
public class StateSelfUpdateCheck implements IState, IUpdateCheckListener, IFilesVerificationListener {
	//--------------------------------------------------------------------------
	public StateSelfUpdateCheck(IStateManager inStateManager) throws Exception{
		this.mIStateManager     = inStateManager;
		// Credentials are read once here and reused by every fetch started from enter.
		this.mAuthentication    = new Authentication(Config.INSTANCE.getClientLogin(), Config.getClientLicKey());

		setupUI();
	}

	//--------------------------------------------------------------------------
	private void setupUI(){
	}

	//--------------------------------------------------------------------------
	@Override public void enter(){
		// Each entry restarts from the fetch phase, which first stops any worker left over from an
		// earlier run.
		setSubStateGetPackage();
	}

	//--------------------------------------------------------------------------
	@Override public void leave(){
		// After this returns, neither worker thread started by this state is still running.
		stopProcess();
	}

	//--------------------------------------------------------------------------
	@Override public JPanel getPanel(){
		return null;
	}

	//--------------------------------------------------------------------------
	@Override public eState getStateId() {
		return eState.SELF_UPDATE_CHECK;
	}

	//----------------------------------------------------------------------
	@Override public void startCheckForUpdate() {
		mLog.log(Level.INFO, "Start checking for new client version");
	}

	//----------------------------------------------------------------------
	@Override public void finishCheckForUpdate(ProductInfo inPackage) {
		// A null package, or one with no snapshots, ends the process with status 1, so
		// verification only starts when at least one snapshot is present.
		if(!checkLicKeyInfoPackage(inPackage)){
			UiUtils.showErrorLookAtLog();
			System.exit(1);
			return;
		}

		mUpdatePackage   = inPackage;
		// Dropping the finished fetch thread means stopProcess will no longer interrupt or join
		// it.
		mThreadGetPackage = null;

		// Verification reuses mNetwork, the accessor that was created for the fetch.
		setSubStateVerifyFiles();
	}

	//----------------------------------------------------------------------
	@Override public void printCheckForUpdateError(String inMessage) {
		mLog.log(Level.SEVERE, inMessage);
		showErrorDialog();
	}

	//----------------------------------------------------------------------
	@Override public void startProgress(int inSize, String inContext) {
	}

	//----------------------------------------------------------------------
	@Override public void updateProgressContext(String inContext) {
	}

	//----------------------------------------------------------------------
	@Override public void progressValue(int inCurr, String inContext) {
	}

	//----------------------------------------------------------------------
	@Override public void printError(String inErrorText) {
		mLog.log(Level.SEVERE, inErrorText);
		showErrorDialog();
		System.exit(1);
	}

	//----------------------------------------------------------------------
	@Override public void endProgress(ArrayList<ProductPackage> inResult) {
		mSelectedFiles  = inResult;
		mThreadVerify   = null;

		// File counts are summed over all packages; for example, packages with 0 and 3 files give
		// 3, so the agreement state is chosen.
		if(isValidResult(inResult)){
			mLog.log(Level.INFO, "Detected the client update is available");
			mIStateManager.setState(new StateSelfUpdateAgree(mIStateManager, mUpdatePackage, mSelectedFiles));
		} else {
			mLog.log(Level.INFO, "Detected the client NO update is available");
			mIStateManager.setState(new StateWelcome(mIStateManager));
		}
	}

	//--------------------------------------------------------------------------
	private boolean isValidResult(ArrayList<ProductPackage> inResult) {
		if(inResult == null){
			return false;
		}

		int files = 0;
		for(ProductPackage p : inResult){
			if(p.mFiles == null) continue;
			files += p.mFiles.size();
		}

		return files != 0;
	}

	//--------------------------------------------------------------------------
	private boolean checkLicKeyInfoPackage(ProductInfo inUpdatePackage) {
		if(inUpdatePackage == null){
			mLog.log(Level.SEVERE, "Got empty UpdatePackage.");
			return false;
		} else if(inUpdatePackage.mSnapshots == null ||
				inUpdatePackage.mSnapshots.length == 0){
			mLog.log(Level.SEVERE, "Got empty snapshots.");
			return false;
		} else {
			return true;
		}
	}

	//--------------------------------------------------------------------------
	private void showErrorDialog(){
		// The process exits with status 1 once the dialog is closed, so no caller of this method
		// continues past it.
		UiUtils.showCriticalDialog(null, "Error, during self-update check. See the log for more information.", "Error");
		System.exit(1);
	}

	//--------------------------------------------------------------------------
	private void setSubStateGetPackage() {
		try{
			// Clears any earlier workers before a new fetch starts, so no more than one fetch
			// thread is held at a time.
			stopProcess();

			// A fresh accessor is made for each fetch, and the same instance is later handed to
			// verification.
			mNetwork = new NetworkAccessor();
			UpdateCheckAsync updater = new UpdateCheckAsync(mAuthentication, mNetwork, this);
			mThreadGetPackage = new Thread(updater);
			mThreadGetPackage.start();
        } catch (Exception e) {
            mLog.log(Level.SEVERE, "Update problem",e);
            UiUtils.showErrorLookAtLog();
        }
	}

	//--------------------------------------------------------------------------
	private void setSubStateVerifyFiles(){
        try {
            // Verification targets the directory containing the jar that holds this class, checked
            // against the snapshots received in mUpdatePackage.
            FilesVerificationAsync updater = new FilesVerificationAsync(
            		Paths.get(FileUtils.getJarContainingDir(StateSelfUpdateCheck.class)),
            		mUpdatePackage,
            		false, true,
            		mNetwork,
            		this);

            mThreadVerify = new Thread(updater);
            mThreadVerify.start();
        } catch (Exception e) {
            mLog.log(Level.SEVERE, "Update problem",e);
            // Setup failures are logged and reported, but the process does not exit; the state
            // stays entered with no worker running.
            UiUtils.showErrorLookAtLog();
        }
	}

	//--------------------------------------------------------------------------
	private void stopProcess(){
		// The threads are stopped in order, fetch first. If the wait is itself interrupted, the
		// warning is logged and any thread not yet reached stays set.
		try{
			if(mThreadGetPackage != null){
				mThreadGetPackage.interrupt();
				mThreadGetPackage.join();
				mThreadGetPackage = null;
			}
			if(mThreadVerify != null){
				mThreadVerify.interrupt();
				mThreadVerify.join();
				mThreadVerify = null;
			}
		} catch (InterruptedException e) {
			mLog.log(Level.WARNING, "Thread is interrupted.", e);
		}
	}

	//--------------------------------------------------------------------------
	private Thread mThreadGetPackage;
	private Thread mThreadVerify;

    //--------------------------------------------------------------------------
    private INetworkAccessor     mNetwork;
	private Authentication       mAuthentication;
	private IStateManager        mIStateManager;
	private ProductInfo          mUpdatePackage;
	private ArrayList<ProductPackage> mSelectedFiles;

    /**
     * A single logger named after the package, shared by all instances.
     */
    private static Logger mLog = Logger.getLogger(StateSelfUpdateCheck.class.getPackage().getName());
}
