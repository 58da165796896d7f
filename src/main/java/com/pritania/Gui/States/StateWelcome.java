/*
 * Runs the wizard's first page, which collects a login, a license key and a product directory.
 * enter and each directory selection point Config.INSTANCE at the chosen directory, reload its
 * config file and fill in the stored credentials. The remember toggle is written to the config at
 * once. Next runs checkData, which validates the input, saves or clears the credentials and loads
 * the directory's config when browsing is enabled, then moves to StateInformation; cancel goes to
 * the finish state. Config.INSTANCE is the shared store read and written throughout.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Domain.Authentication;
import com.pritania.Gui.Pages.PageWelcome;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.RelProductList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

//|----------------------------------------------------------------------------------------|
//| Page Welcome                                                                           |
//|----------------------------------------------------------------------------------------|


public class StateWelcome implements IState{
	public StateWelcome(IStateManager inStateManager){
		this.mIStateManager = inStateManager;
        setupUI();
	}

    private void setupUI(){
    	mWelcomePage = new PageWelcome();
        mPanel = mWelcomePage.getRootNode();

        mWelcomePage.setRemember(Config.INSTANCE.getRememberState());
        // In updater mode browsing is turned off, which also makes checkData skip the directory
        // checks.
        mWelcomePage.setBrowseEnabled(!Config.INSTANCE.isUpdater());

        //wire actions
        mWelcomePage.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent inAction) {
                if(inAction.getActionCommand().equals(eMainViewAction.NEXT)){
                	try{
	                    // checkData shows its own dialog and returns false on bad input, keeping
	                    // the user on this page; exceptions from it or from building the next
	                    // state are logged and reported generically.
	                    if(checkData()){
	                        mIStateManager.setState(new StateInformation(mIStateManager, mWelcomePage.getAuthentication()));
	                    }
                	}catch(Exception e){
                		mLog.log(Level.SEVERE, "Update problem", e);
                		UiUtils.showErrorLookAtLog();
                	}
                }
                else if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)){
                	mIStateManager.setState(new StateFinish("", true, new RelProductList()));
                }
                else if(inAction.getActionCommand().equals(eMainViewAction.NEW_DIR_SELECTED)){
                    // A new directory may hold a different config file, so the config and the
                    // stored credentials are read again.
                    reloadData();
                }
                else if(inAction.getActionCommand().equals(eMainViewAction.REMEMBER)){
                    Config.INSTANCE.setRememberState(mWelcomePage.getRememberState());
                    Config.INSTANCE.flush();
                }
            }
        });
    }

    @Override
    public void enter() {
    	// Reloading before showing makes the fields reflect the config of the directory currently
    	// on the page.
    	reloadData();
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
    public eState getStateId(){
    	return eState.WELCOME;
    };

	//--------------------------------------------------------------------------
	// reload the config file and the stored authentication
	private void reloadData(){
		reloadConf();

		// The credentials from the config just loaded replace whatever is in the fields.
		mWelcomePage.setAuthentication(loadAuthenticationFromConfig());
    }

	//--------------------------------------------------------------------------
	// reload config file
	private void reloadConf(){
		String strPath = mWelcomePage.getDir();

		// An empty directory field leaves the current product directory and loaded config
		// untouched.
		if(!strPath.isEmpty()){
		    Path path = Paths.get(strPath);
	    	Config.INSTANCE.setProductDir(path);
	    	Config.INSTANCE.loadFromFile();
		}
	}

	//--------------------------------------------------------------------------
	// return true if data is correct and we can proceed
	private boolean checkData(){
		Authentication authentication = mWelcomePage.getAuthentication();

        // Login and key each need at least 3 characters, so "ab" fails and "abc" passes; they are
        // checked in order, so only the first failing field's dialog appears.
        if(authentication.getLogin().length() < 3){
        	mWelcomePage.showIncorrectLoginDialog();
        	return false;
        }

        if(authentication.getLicKey().length() < 3){
        	mWelcomePage.showIncorrectLicKeyDialog();
        	return false;
        }

        // save authentication to config file (cleared if not remembered)
        if(mWelcomePage.getRememberState()){
            saveAuthenticationToConfig(mWelcomePage.getAuthentication());
        } else {
            // When not remembered, the stored login and key are overwritten with empty strings, so
            // a later reload shows empty fields.
            saveAuthenticationToConfig(new Authentication("", ""));
        }

        // check and load the product dir when browsing is enabled
        if(mWelcomePage.getBrowseEnabled()){
        	// Any failure while setting the directory or loading its config is logged and reported
        	// to the user as an incorrect path.
        	try{
	        	String strPath = mWelcomePage.getDir();
		        if(strPath.isEmpty()){
			        mWelcomePage.showIncorrectPathDialog();
			        return false;
		        }

	        	Path path = Paths.get(strPath);
	        	Config.INSTANCE.setProductDir(path);
	        	Config.INSTANCE.loadFromFile();

        	} catch(Exception e){
        		mLog.log(Level.SEVERE, "", e);
		        mWelcomePage.showIncorrectPathDialog();
		        return false;
        	}
        }

        // Written out once more after the directory's config may have been loaded, so the store is
        // persisted before moving on.
        Config.INSTANCE.flush();

        return true;
	}

	private Authentication loadAuthenticationFromConfig(){
		// Reads the same "login" and "key" properties that saveAuthenticationToConfig writes.
		return new Authentication(Config.INSTANCE.getProperty("login"),
				                           Config.INSTANCE.getProperty("key"));
	}

	private void saveAuthenticationToConfig(Authentication inAuthentication){
	    Config.INSTANCE.setProperty("login", inAuthentication.getLogin());
	    Config.INSTANCE.setProperty("key",   inAuthentication.getLicKey());
	    Config.INSTANCE.flush();
	}

//--------------------------------------------------------------------------
private JPanel            mPanel;
private IStateManager     mIStateManager;
private PageWelcome       mWelcomePage;

private static Logger mLog = Logger.getLogger(StateWelcome.class.getPackage().getName());
}
