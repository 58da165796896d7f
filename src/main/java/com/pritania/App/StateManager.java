/*
 * Drives screen transitions between GUI states. The constructor asks SelfUpdater whether an update
 * is needed and starts in either the self-update-check state or the welcome state. setState leaves
 * the old state, enters the new one, then switches between two lazily created windows: the process
 * dialog for the self-update check and the main dialog for all other states.
 */
package com.pritania.App;

import com.pritania.Business.SelfUpdater;
import com.pritania.Gui.MainDialog;
import com.pritania.Gui.Pages.DlgProcess;
import com.pritania.Gui.States.IState;
import com.pritania.Gui.States.IStateManager;
import com.pritania.Gui.States.StateSelfUpdateCheck;
import com.pritania.Gui.States.StateWelcome;

public class StateManager implements IStateManager
{
	// при начале работы с приложением, необходимо определить первый экран
	public StateManager(CommLine inCl) throws Exception
	{
		boolean isUpdateNeeded = SelfUpdater.checkForUpdate(inCl);
		if (isUpdateNeeded) // update
		{
			setState(new StateSelfUpdateCheck(this));
		}
		else
		{
			setState(new StateWelcome(this));
		}
		
	}

	/**
	 * Synchronized, so the leave, enter and window switching of two calls never interleave.
	 */
	@Override
	public synchronized void setState(IState inState) 
	{
		if (mCurrState != null)
		{
			mCurrState.leave();
		}
		
		mCurrState = inState;
		
		if (mCurrState != null)
		{
			mCurrState.enter();
		}

		// Only SELF_UPDATE_CHECK uses the process dialog; every other state id is shown as a page
		// of the main dialog.
		if (inState.getStateId() == IState.eState.SELF_UPDATE_CHECK)
		{
			if (mMainDialog != null) mMainDialog.setVisible(false);
			createProcessDialog();
			mProcessDialog.setVisible(true);
		}
		else
		{
			if (mProcessDialog != null) mProcessDialog.setVisible(false);
			createMainDialog();
			mMainDialog.setVisible(true);
			// The page is set after the dialog is shown, using the panel and id of the state just
			// entered.
			mMainDialog.setPage(mCurrState.getPanel(), mCurrState.getStateId());
		}
	}
	
	private void createMainDialog()
	{
		if (mMainDialog == null)
		{
			mMainDialog = new MainDialog();
		}		
	}
	
	private void createProcessDialog()
	{
		if (mProcessDialog == null)
		{
			mProcessDialog = new DlgProcess();
		}		
	}
	
	// fields
	private MainDialog mMainDialog;
	private DlgProcess mProcessDialog;
	private IState mCurrState;
}
