/*
 * Wizard step that fetches product information from the server and lets the user pick the release
 * channel before verification. enter disables Next and starts an UpdateCheckAsync runnable on a
 * new thread, passing this as its listener; startCheckForUpdate, printCheckForUpdateError and
 * finishCheckForUpdate then report back, with mErrorOccurred carrying an error from the print
 * callback to the finish callback. A successful result is kept in mProductInfo and rendered by
 * updateInfoText according to the Alpha and Beta checkboxes. Next hands the pruned product info,
 * the Fresh flag and the same network accessor to StateVerify.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;
import com.pritania.Business.UpdaterAsync.IUpdateCheckListener;
import com.pritania.Business.UpdaterAsync.UpdateCheckAsync;
import com.pritania.Domain.Authentication;
import com.pritania.Gui.Pages.PageInformation;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.NetworkAccessor;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.ProductInfoSnapshot;
import com.pritania.NetworkApi.RelProductList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

class StateInformation implements IState, IUpdateCheckListener {
	/**
	 * Declared to throw Exception; the NetworkAccessor created here is shared by the server check
	 * and StateVerify.
	 */
	StateInformation(IStateManager inStateManager, Authentication inAuthentication) throws Exception {
		mAuthentication = inAuthentication;
		mIStateManager = inStateManager;
		mNetwork = new NetworkAccessor();
		setupUI();
	}
	
	@Override
	public void enter() {
		mPanel.setVisible(true);
		// Next stays disabled until finishCheckForUpdate accepts a product.
		mInformationPage.setNextEnabled(false);
		loadInformation();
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
		return eState.INFORMATION;
	}
	
	@Override
	public void startCheckForUpdate() {
		// Cleared at the start of each check so an error from an earlier run doesn't suppress this
		// one's result.
		mErrorOccurred = false;
	}
	
	@Override
	public void finishCheckForUpdate(ProductInfo inPackage) {
		// If printCheckForUpdateError ran during this check, the result is ignored and only Back
		// is re-enabled, leaving Next off.
		if (!mErrorOccurred) {
			if (inPackage == null) {
				mLog.log(Level.SEVERE, "Got empty ProductInfo.");
				mInformationPage.addText("Got empty ProductInfo.");
				mInformationPage.setBackEnabled(true);
				return;
			}
			// A non-empty blocked reason replaces the text and keeps Next disabled; null and empty
			// both mean not blocked.
			if (inPackage.mBlocked != null && inPackage.mBlocked.length() != 0) {
				mInformationPage.setText("Product is blocked reason:\n\t" + inPackage.mBlocked);
				mInformationPage.setBackEnabled(true);
				return;
			}
			mInformationPage.setNextEnabled(true);
			mInformationPage.setBackEnabled(true);
			mInformationPage.setProductName(inPackage.mDistributor + ": " + inPackage.mName);
			// The Alpha checkbox is offered only when the product has an alpha snapshot.
			mInformationPage.showAlphaCheckBox(inPackage.containsSnapshotType(ProductInfo.typeAlpha));
			// Stored before updateInfoText, which returns early while this is null.
			mProductInfo = inPackage;
			updateInfoText();
		} else {
			mInformationPage.setBackEnabled(true);
		}
	}
	
	@Override
	public void printCheckForUpdateError(String inMessage) {
		mInformationPage.addText(inMessage);
		// Only flags the error; the finish callback decides what to enable.
		mErrorOccurred = true;
	}

	private void setupUI() {
		mInformationPage = new PageInformation();
		mPanel = mInformationPage.getRootNode();
		
		// Restores the saved Beta choice into the page before any product is loaded.
		mInformationPage.setBetaEnabled(Config.INSTANCE.getBetaEnabled());
		
		mInformationPage.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent inAction) {
				if(inAction.getActionCommand().equals(eMainViewAction.NEXT)) {
					mLog.log(Level.INFO, mInformationPage.getBetaEnabledState() ? "\n\tBeta enabled\n" : "\n\tBeta disabled\n");
					mLog.log(Level.INFO, mInformationPage.getAlphaEnabledState()? "\n\tAlpha enabled\n" : "\n\tAlpha disabled\n");
					mLog.log(Level.INFO, mInformationPage.getFreshEnabledState()? "\n\tFresh enabled\n" : "\n\tFresh disabled\n");					
					// Prunes snapshots by the current Alpha and Beta choices before verification;
					// the Fresh flag is read from the page here, not from Config.
					mIStateManager.setState(new StateVerify(mIStateManager,
							prepareProductInfoForUpdate(mProductInfo),
							mInformationPage.getFreshEnabledState(), mNetwork));
				} else if (inAction.getActionCommand().equals(eMainViewAction.BACK)) {
					mIStateManager.setState(new StateWelcome(mIStateManager));
				} else if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)) {
					// Cancel goes to the finish page as canceled, with an empty related product
					// list, so nothing is saved for updater mode.
					mIStateManager.setState(new StateFinish(null, true, new RelProductList()));
				} else if(inAction.getActionCommand().equals(eMainViewAction.BETA_ENABLED)) {
					// The warning dialog appears only when the box is being turned on; the choice
					// is then saved and flushed and the info text rebuilt.
					if (mInformationPage.getBetaEnabledState()) {
						UiUtils.showBetaEnabledDialog(mInformationPage.getRootNode());
					}
					Config.INSTANCE.setBetaEnabled(mInformationPage.getBetaEnabledState());
					mInformationPage.setChkBetaColor();
					Config.INSTANCE.flush();
					updateInfoText();
				} else if(inAction.getActionCommand().equals(eMainViewAction.ALPHA_ENABLED)) {
					if (mInformationPage.getAlphaEnabledState()) {
						UiUtils.showAlphaEnabledDialog(mInformationPage.getRootNode());
					}
					Config.INSTANCE.setAlphaEnabled(mInformationPage.getAlphaEnabledState());
					mInformationPage.setChkAlphaColor();
					Config.INSTANCE.flush();
					updateInfoText();
				} else if(inAction.getActionCommand().equals(eMainViewAction.FRESH_ENABLED)) {
					if (mInformationPage.getFreshEnabledState()) {
						UiUtils.showFreshEnabledDialog(mInformationPage.getRootNode());
					}
					// Unlike Beta and Alpha, the Fresh choice isn't written to Config and doesn't
					// change the info text.
					mInformationPage.setChkFreshColor();
				}
			}
		});
	}
	
	/**
	 * Changes the given object in place and returns it; if pruning throws, only the message is
	 * logged and the unpruned object is returned.
	 */
	ProductInfo prepareProductInfoForUpdate(ProductInfo productInfo) {
		try {
			productInfo.removeUnnecessarySnapshots(
				mInformationPage.getAlphaEnabledState(),
				mInformationPage.getBetaEnabledState()
			);
		} catch (Exception e) {
			mLog.log(Level.SEVERE, e.getMessage());
		}
		return productInfo;
	}
	
	/**
	 * Appends the snapshot's full description, or a prompt to press Next when it is null or empty,
	 * to the header and adds the result to the page; reassigning text doesn't affect the caller's
	 * string.
	 */
	void setText(ProductInfoSnapshot snapshot, String text) {
		if (snapshot.mFullDesc != null && !snapshot.mFullDesc.isEmpty()) {
			text += snapshot.mFullDesc; 
		} else {
			text += "Click \"Next\" to continue.";
		}
		
		mLog.log(Level.INFO, text);
		mInformationPage.addText(text);
	}
	
	/**
	 * Chooses the snapshot to describe from the checkbox states, falling back toward release.
	 * Example: Alpha checked, product has beta and release but no alpha, so the beta branch runs
	 * and the header adds that ALPHA isn't available. If no matching snapshot exists, the text
	 * stays cleared and only a log entry is written.
	 */
	void updateInfoText() {
		mInformationPage.clearText();
		
		if (mProductInfo == null) return;
		

		// Alpha takes precedence over Beta when both boxes are checked.
		if (mInformationPage.getAlphaEnabledState()) {
			if (mProductInfo.containsSnapshotType(ProductInfo.typeAlpha)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeAlpha);
				String msg = "=====================================================\n"+
							 "The product will be updated to [" + ProductInfo.typeAlpha + "] version.\n" +							 
							 "=====================================================\n\n";
				setText(snapshot, msg);
			} else if (mProductInfo.containsSnapshotType(ProductInfo.typeBeta)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeBeta);
				String msg = "=====================================================\n" +
						 	 "The product will be updated to [" + ProductInfo.typeBeta + "] version.\n" +
						 	 "You have requested [ALPHA] version but IT ISN'T AVAILABLE for you.\n" +						 	 
						 	 "=====================================================\n\n";
				setText(snapshot, msg);
			} else if (mProductInfo.containsSnapshotType(ProductInfo.typeRelease)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeRelease);
				String msg = "=====================================================\n"+
						 	 "The product will be updated to [" + ProductInfo.typeRelease + "] version.\n" +
						 	 "You have requested [ALPHA] version but IT ISN'T AVAILABLE for you.\n" +						 	 
						 	 "=====================================================\n\n";
				setText(snapshot, msg);
			} else {
				mLog.log(Level.SEVERE, "Could't retrieve the necessary snapshot");
			}
			
		} else if (mInformationPage.getBetaEnabledState()) {
			if (mProductInfo.containsSnapshotType(ProductInfo.typeBeta)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeBeta);
				String msg = "=====================================================\n"+
							 "The product will be updated to [" + ProductInfo.typeBeta + "] version.\n" +							 
							 "=====================================================\n\n";
				setText(snapshot, msg);
			} else if (mProductInfo.containsSnapshotType(ProductInfo.typeRelease)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeRelease);
				String msg = "=====================================================\n"+
						 	 "The product will be updated to [" + ProductInfo.typeRelease + "] version.\n" +
						 	 "You have requested [BETA] version but IT ISN'T AVAILABLE for you.\n" +						 	 
						 	 "=====================================================\n\n";
				setText(snapshot, msg);
			} else {
				mLog.log(Level.SEVERE, "Could't retrieve the necessary snapshot");
			}
			
		} else {
			if (mProductInfo.containsSnapshotType(ProductInfo.typeRelease)) {
				ProductInfoSnapshot snapshot = mProductInfo.getSnapshotByType(ProductInfo.typeRelease);
				String msg = "=====================================================\n"+
							 "The product will be updated to [" + ProductInfo.typeRelease + "] version.\n" +							 
							 "=====================================================\n\n";
				setText(snapshot, msg);
			} else {
				mLog.log(Level.SEVERE, "Could't retrieve the necessary snapshot");
			}
		}
	}
	
	private void loadInformation() {
		try {
			// Back stays off while the request runs; finishCheckForUpdate or the catch below
			// re-enables it.
			mInformationPage.setBackEnabled(false);
			mInformationPage.setText("Getting information from the server...");
			UpdateCheckAsync updater = new UpdateCheckAsync(mAuthentication, mNetwork, this);
			Thread thread = new Thread(updater);
			// Exceptions thrown inside the started thread are not caught here.
			thread.start();
		} catch (Exception e) {
			mLog.log(Level.SEVERE, "Update problem", e);
			UiUtils.showErrorLookAtLog();
			mInformationPage.setBackEnabled(true);
		}
	}
	
	private JPanel mPanel;
	private Authentication mAuthentication;
	private PageInformation mInformationPage;
	private IStateManager mIStateManager;
	private ProductInfo mProductInfo;
	private INetworkAccessor mNetwork;
	private boolean mErrorOccurred = false;
	private static Logger mLog = Logger.getLogger(StateInformation.class.getPackage().getName());
}
