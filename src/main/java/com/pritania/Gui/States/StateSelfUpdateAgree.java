/*
 * Wizard step that shows what a self-update contains and, on Next, starts it through SelfUpdater.
 * The text comes from the first snapshot of the update package, with a fixed notice when there are
 * none. The page never moves to another state: Cancel exits the process, and a failed start exits
 * with status 1.
 */
package com.pritania.Gui.States;

import com.pritania.Business.SelfUpdater;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.Gui.Pages.PageSelfUpdateAgree;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.ProductInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class StateSelfUpdateAgree implements IState {

	/**
	 * setupUI reads mUpdatePackage, so it must be non-null and assigned before setupUI runs.
	 */
	public StateSelfUpdateAgree(IStateManager inStateManager, ProductInfo inUpdatePackage, ArrayList<ProductPackage> inSelectedFiles) {
		mIStateManager = inStateManager;
		mUpdatePackage = inUpdatePackage;
		mSelectedFiles = inSelectedFiles;
		setupUI();
	}	
	
	private void setupUI() {
		mPageSelfUpdateAgree = new PageSelfUpdateAgree();
		mPageSelfUpdateAgree.setNextEnabled(true);
		mPageSelfUpdateAgree.setCancelEnabled(true);
		
		// Null and empty snapshot arrays both get the fallback text.
		if (mUpdatePackage.mSnapshots == null || mUpdatePackage.mSnapshots.length == 0) {
			mPageSelfUpdateAgree.setText("It seems the product developer did not specify any information about the product.");	
		} else {			
			mLog.log(Level.INFO, mUpdatePackage.mSnapshots[0].mFullDesc);
			mPageSelfUpdateAgree.setText(mUpdatePackage.mSnapshots[0].mFullDesc);
		}
		
		mPanel = mPageSelfUpdateAgree.getRootNode();
		mPageSelfUpdateAgree.setActionListener(new ActionListener()  {
			@Override
			public void actionPerformed(ActionEvent inAction) {
				if(inAction.getActionCommand().equals(eMainViewAction.NEXT)) {
					try {
						// Only the first selected package's files are passed; an empty list is
						// only logged and the page stays as it is.
						if (mSelectedFiles.size() != 0)
							SelfUpdater.run(mUpdatePackage, mSelectedFiles.get(0).mFiles);
						else
							mLog.log(Level.SEVERE, "Internal error");
					} catch (Exception e) {
						mLog.log(Level.SEVERE, "Error can't start self-update.", e);
						UiUtils.showErrorLookAtLog();
						// A start failure ends the process with status 1 after the error dialog.
						System.exit(1);
						return;
					}
				} else if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)) {
					System.exit(0);
				} else {
					// Any other command is logged and ignored.
					mLog.log(Level.WARNING, "The command: " + inAction.getActionCommand() + " is not supported");
				}
			}
		});
	}
	
	
	@Override
	public void enter() {
		mPanel.setVisible(true);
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
		return eState.SELF_UPDATE_AGREE;
	}
	
	private JPanel mPanel;
	private PageSelfUpdateAgree mPageSelfUpdateAgree;
	private IStateManager mIStateManager;
	private ProductInfo mUpdatePackage;
	private ArrayList<ProductPackage> mSelectedFiles;
	private static Logger mLog = Logger.getLogger(StateSelfUpdateAgree.class.getPackage().getName());
}
