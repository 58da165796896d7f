/*
 * Final wizard page: shows an optional caller message followed by fixed closing text and related
 * products, and exits the process when Close is pressed. On enter, a run that wasn't canceled
 * saves the configuration for updater mode unless it is already in that mode.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Gui.Pages.PageFinish;
import com.pritania.NetworkApi.RelProductList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class StateFinish implements IState {
	
	/**
	 * 
	 * @param inNullableText Nullable text to be printed before the main text.
	 * @param isCanceled True if initial execution has been canceled.
	 */
	public StateFinish(String inNullableText, boolean isCanceled, RelProductList relProductList) {
		mRelProductList = relProductList;
		mIsCanceled = isCanceled;
		setupUI(inNullableText);
	}
	
	private void setupUI(String inNullableText) {
		mPage = new PageFinish();
		mPanel = mPage.getRootNode();
		mPage.setLabel("Information");
		
		// Null means no lead text; the closing lines are appended either way.
		if (inNullableText != null) {
			mPage.setText(inNullableText);
		}
		
		mPage.addText("\nThank you for using our software.");
		mPage.addText("Get support for X-Updater at: http://updater-support.example/ticket");
		
		mPage.setActionListener(new ActionListener()  {
			@Override
			public void actionPerformed(ActionEvent inAction) {
				if(inAction.getActionCommand().equals(eMainViewAction.CLOSE)) {
					// Exits the whole JVM with status 0; no further state is set.
					System.exit(0);
				}
			}});
		
		mPage.setRelatedProducts(mRelProductList);
	}
	
	@Override
	public void enter() {
		try {
			if (!mIsCanceled && !Config.INSTANCE.isUpdater()) {
				Config.INSTANCE.saveAsForUpdater();
			}
		} catch (Exception e) {
			mLog.log(Level.SEVERE, "Finish problem", e);
		}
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
		return eState.FINISH;
	}
	
	/**
	 * Set from the constructor; when true, enter skips saving the configuration.
	 */
	private boolean mIsCanceled = false;
	private JPanel mPanel;
	private PageFinish mPage;
	private static Logger mLog = Logger.getLogger(StateFinish.class.getPackage().getName());
	
	private RelProductList mRelProductList;
}
