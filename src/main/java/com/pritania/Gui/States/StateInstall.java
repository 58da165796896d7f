/*
 * Wizard step that downloads and installs the selected packages on a background thread and reports
 * progress on the page. enter starts a FileUpdaterAsync whose listener updates the progress bar
 * and, on completion, records the new package version and moves to the finish page. mThread is the
 * handle shared between the UI thread and the worker: the worker clears it in endProgress, and
 * Cancel uses it to decide whether to confirm and to interrupt and join the worker.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;
import com.pritania.Business.UpdaterAsync.FileUpdaterAsync;
import com.pritania.Business.UpdaterAsync.IFilesUpdateListener;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.Gui.Pages.PageInstall;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StateInstall implements IState {

	public StateInstall(
		IStateManager inStateManager,
		ArrayList<ProductPackage> inFiles,
		ProductInfo inUpdatePackage,
		RelProductList relProducts,
		INetworkAccessor network
	) {
		mProductInfo = inUpdatePackage;
		mIStateManager = inStateManager;
		mProducts = inFiles;
		mNetwork = network;
		mRelProducts = relProducts;
		setupUI();
	}
	
	@Override
	public void enter() {
		mPanel.setVisible(true);
		// Next stays disabled while installation runs.
		mPage.setNextEnabled(false);
		run();
	}

	@Override
	public void leave() {
		mPanel.setVisible(false);
	}

	@Override
	public JPanel getPanel() {
		return mPanel;
	}
	
	@Override
	public eState getStateId() {
		return eState.INSTALL;
	}
	
	/**
	 * The worker gets its own new NetworkAccessor, not the mNetwork passed in.
	 */
	private void run() {
		try {
			FileUpdaterAsync updater = new FileUpdaterAsync(
				Config.INSTANCE.getTempDir(),
				mProducts,
				new NetworkAccessor(),
				new IFilesUpdateListener() {
					int size = 0;
					@Override
					public void startProgress(int inSize, String inContext) {
						// Kept so later context updates can resend the same total.
						size = inSize;
						mPage.setProgressSize(inSize, inContext);
					}

					@Override
					public void updateProgressContext(String inContext) {
						mPage.setProgressSize(size, inContext);
					}
					
					@Override
					public void progressValue(int inCurr, String inContext) {
						// Shows inCurr+1, so a callback with 0 displays 1 of the total.
						mPage.setProgressValue(inCurr+1, inContext);
					}

					@Override
					public void printError(String inErrorText) {
						mLog.log(Level.SEVERE, inErrorText);
						JOptionPane.showMessageDialog(
							mPage.getRootNode(), inErrorText, "Error", JOptionPane.ERROR_MESSAGE);
					}

					@Override
					public void endProgress(boolean inResult) {
						mPage.setProgressEnd(inResult);
						mThread = null;
						// On success the version of the first snapshot is stored, with its mNumber
						// narrowed to int, and Config is flushed.
						if (inResult) {
							Config.INSTANCE.setPackageVersion(
								(int)mProductInfo.mSnapshots[0].mNumber);
							Config.INSTANCE.flush();
						}

						String text = inResult ? 
							"Installation complete." : "Installation finished with errors.";

						if (!Thread.currentThread().isInterrupted()) { // a cancel shows its own Finish page
							mIStateManager.setState(new StateFinish(text, false, mRelProducts));
						}
					}
			});
			mThread = new Thread(updater);
			mThread.start();			
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.toString(), "Update error, See the log",
				JOptionPane.ERROR_MESSAGE);
			mLog.log(Level.SEVERE, "Update problem", e);
		}
	}

	/**
	 * Interrupts the worker and blocks the calling thread until it ends; an interrupt while
	 * waiting is logged and the wait abandoned.
	 */
	private void stopProcess() {
		Thread thread = mThread; // endProgress clears mThread from the worker
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				mLog.log(Level.INFO, "Has been interrupted", e);
			}
			mThread = null;
		}
	}
	
	private void setupUI() {
		mPage = new PageInstall();
		mPanel = mPage.getRootNode();

		mPage.setActionListener(new ActionListener()  {
			@Override
			public void actionPerformed(ActionEvent inAction) {
				if(inAction.getActionCommand().equals(eMainViewAction.NEXT)) {
					mIStateManager.setState(new StateFinish(null, false, mRelProducts));
				} else if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)) {
					// Confirmation is asked only while a worker is running; with no worker the
					// page goes straight to the canceled finish page.
					if (mThread != null) {
						int n = JOptionPane.showConfirmDialog(null, 
								"Cancelling the update may result in a corrupt product.\n" +
								"Do you want to stop updating?\n" +
								"YES - to stop updating\n" +
								"NO - to continue updating", "Confirm to continue",
								JOptionPane.YES_NO_OPTION);
						if (n == JOptionPane.NO_OPTION || mThread == null) {
							return; // or the installation has ended meanwhile and shows its Finish page
						}
					}
					
					// Waits for the worker before switching state.
					stopProcess();
					mIStateManager.setState(new StateFinish(null, true, mRelProducts));
				}
			}
		});
	}
	/**
	 * Volatile because it is written on the worker thread and read on the UI thread.
	 */
	private volatile Thread mThread;
	private JPanel mPanel;
	private PageInstall mPage;
	private IStateManager mIStateManager;
	private INetworkAccessor mNetwork;
	private RelProductList mRelProducts;
	private ProductInfo mProductInfo;
	private ArrayList<ProductPackage> mProducts;
	private static Logger mLog = Logger.getLogger(StateInstall.class.getPackage().getName());
}
