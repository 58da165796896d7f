/*
 * Checks the installed product files in two background phases before installation. enter disables
 * Next and calls loadInstalledProducts, which fetches the related products from the product's
 * "xu:relations" link and then runs a search worker whose endProgress replaces mRelProducts and
 * starts verification. verification runs a file verification worker whose endProgress stores the
 * packages in mSelectedProducts and re-enables Next. mThread holds the most recently started
 * worker so cancel can interrupt and join it. Next then goes to install with the selected
 * packages, or to finish when none were selected.
 */
package com.pritania.Gui.States;

import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;
import com.pritania.Business.UpdaterAsync.FilesVerificationAsync;
import com.pritania.Business.UpdaterAsync.IFilesVerificationListener;
import com.pritania.Business.UpdaterAsync.ISearchInstalledProductsListener;
import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.Business.UpdaterAsync.SearchInstalledProductsAsync;
import com.pritania.Gui.Pages.PageVerify;
import com.pritania.Gui.UiUtils;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;
import com.pritania.hal.Link;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

//|----------------------------------------------------------------------------------------|
//| Page Verify.                                                                           |
//|----------------------------------------------------------------------------------------|

@SuppressWarnings(value={"nls"})
public class StateVerify implements IState{
	// fresh is not used here except to be passed to FilesVerificationAsync; mRelProducts starts as
	// an empty list so the finish and install states get a non-null list even if fetching related
	// products fails or is skipped.
	public StateVerify(IStateManager inStateManager, ProductInfo inProductInfo, boolean fresh, INetworkAccessor network){
		this.mProductInfo   = inProductInfo;
		this.mIStateManager = inStateManager;
		this.mNetwork       = network;
		this.mFresh         = fresh;
		this.mRelProducts   = new RelProductList();
        setupUI();
	}

    private void setupUI(){
      	mVerifyPage = new PageVerify();
        mPanel = mVerifyPage.getRootNode();

        //wire actions
        mVerifyPage.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent inAction) {
                if(inAction.getActionCommand().equals(eMainViewAction.NEXT)){
                	// mSelectedProducts stays null until verification's endProgress runs, and an
                	// empty or null selection leads to the finish state with no message and the
                	// cancel flag cleared.
                	if(mSelectedProducts == null || mSelectedProducts.isEmpty()){
                    	mIStateManager.setState(new StateFinish(null, false, mRelProducts));
                	} else {
                    	mIStateManager.setState(new StateInstall(mIStateManager, mSelectedProducts, mProductInfo, mRelProducts, mNetwork));
                	}
                } else if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)) {
                	// The running worker is interrupted and joined before the state changes, so it
                	// is no longer running when the finish state takes over.
                	stopProcess();
                	mIStateManager.setState(new StateFinish(null, true, mRelProducts));
                }
            }
        });
    }

    public void enter() {
    	mPanel.setVisible(true);
    	// Next stays disabled until verification's endProgress enables it again.
    	mVerifyPage.setNextEnabled(false); // disable the next button during the search process

    	loadInstalledProducts();
    }

    public void leave() {
    	mPanel.setVisible(false);
    }

    public JPanel getPanel() {
    	return mPanel;
    }

    public eState getStateId(){
    	return eState.VERIFY;
    }

	//--------------------------------------------------------------------------
	// Load installed products.
	private void loadInstalledProducts(){
        try{
	        //load related products
        	if(!mProductInfo.mLinks.containsKey("xu:relations")){
        		// Thrown to the outer catch, which logs and shows the generic error; no worker
        		// starts, so Next stays disabled.
        		throw new Exception(mProductInfo.mName + " link 'xu:relations' is not found");
        	}

        	try{
	        	Link link = mProductInfo.mLinks.get("xu:relations");
	        	mRelProducts = mNetwork.getRelatedProduct(new URL("https://"+link.mHref));

	        	// With no related products there is nothing to search for, so the search phase is
	        	// skipped and verification starts directly.
	        	if(mRelProducts.mRelProducts == null || mRelProducts.mRelProducts.size() == 0){
            		mLog.log(Level.INFO, "There are no related products.");
            		verification();
            		return;
            	}

        	} catch(Exception e){ //just print the warning
        		// A failure here is only logged; execution falls through to the search using
        		// whatever mRelProducts held before, the empty constructor list on first entry.
        		mLog.log(Level.SEVERE, "Couldn't get related products: "+e.toString());
			}

	        // Search progress is mirrored on the page, and endProgress chains into verification,
	        // so the two workers run one after the other.
	        SearchInstalledProductsAsync     installedProducts = new SearchInstalledProductsAsync(Config.INSTANCE.getProductDir(), mRelProducts, new ISearchInstalledProductsListener() {

	        	@Override
	        	public void startProgress(int inSize, String inContext) {
	        		mVerifyPage.setProgressSize(inSize, inContext);
	        	}
	        	@Override
	        	public void progressValue(int inCurr, String inContext) {
	        		mVerifyPage.setProgressValue(inCurr, inContext);
	        	}

	        	@Override
	        	public void printError(String inErrorText) {
	        		mLog.log(Level.SEVERE, inErrorText);
	        		JOptionPane.showMessageDialog(mVerifyPage.getRootNode(), inErrorText, "Error", JOptionPane.ERROR_MESSAGE);
	        	}

	        	@Override
	        	public void endProgress(RelProductList inResult) {
	        		mRelProducts = inResult;
	        		verification();
	        	}
			});

	        // mThread holds the search thread until verification replaces it with the verification
	        // thread.
	        mThread = new Thread(installedProducts);
	        mThread.start();
        } catch(Exception e){
           mLog.log(Level.SEVERE, "Update problem", e);
           UiUtils.showErrorLookAtLog();
        }
    }

	//--------------------------------------------------------------------------
	private boolean isValidResult(ArrayList<ProductPackage> inResult) {
		// A null list is invalid; otherwise at least one file across all packages is required,
		// e.g. packages with null and 0 files give 0 and false, while one package with 3 files
		// gives true.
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
	private void verification(){
        try {
             FilesVerificationAsync updater = new FilesVerificationAsync(Config.INSTANCE.getProductDir(),
                                                       mProductInfo,
                                                       mFresh,
                                                       false,
                                                       mNetwork,
                                                       new IFilesVerificationListener() {
                // Remembers the total from startProgress so updateProgressContext can change the
                // context text without resetting the total to zero.
                int size = 0;

				@Override
				public void endProgress(ArrayList<ProductPackage> inResult) {
					mVerifyPage.setProgressEnd(inResult);
					if(!isValidResult(inResult)){
			        	// With nothing to update the manager is switched to the finish state with
			        	// a message, carrying the related products found so far.
			        	mIStateManager.setState(new StateFinish("There are no files to update.", false, mRelProducts));
					}
		            mVerifyPage.setNextEnabled(true);
					mSelectedProducts = inResult;
				}

				@Override
				public void updateProgressContext(String inContext) {
					mVerifyPage.setProgressSize(size, inContext);
				}

				@Override
				public void startProgress(int inSize, String inContext) {
					size = inSize;
					mVerifyPage.setProgressSize(inSize, inContext);
				}

				@Override
				public void progressValue(int inCurr, String inContext) {
					// The reported index is shifted by one, so index 0 of 5 shows as step 1 of 5.
					mVerifyPage.setProgressValue(inCurr+1, inContext);
				}

				@Override
				public void printError(String inErrorText) {
					mLog.log(Level.SEVERE, inErrorText);
					JOptionPane.showMessageDialog(mVerifyPage.getRootNode(), inErrorText, "Error", JOptionPane.ERROR_MESSAGE);
				}
			});

             mThread = new Thread(updater);
             mThread.start();
        } catch (Exception e) {
               mLog.log(Level.SEVERE, "Update problem", e);
               UiUtils.showErrorLookAtLog();
        }
	}

	//--------------------------------------------------------------------------
	private void    stopProcess(){
		// Does nothing when no worker was started; join blocks the caller until the worker ends,
		// and clearing mThread makes a second call a no-op.
		if(mThread != null){
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
				mLog.log(Level.INFO, "Has been interrupted", e);
			}
			mThread = null;
		};
	}

	//--------------------------------------------------------------------------
	private Thread      mThread;
    //--------------------------------------------------------------------------
	private JPanel                 mPanel;
	private PageVerify            mVerifyPage;
	private IStateManager          mIStateManager;
	private ProductInfo            mProductInfo;
	private INetworkAccessor       mNetwork;
	private boolean                mFresh;
	private RelProductList         mRelProducts;
	// Null until verification finishes; this is the package list handed to StateInstall.
	private ArrayList<ProductPackage>  mSelectedProducts;

    private static Logger mLog = Logger.getLogger(StateVerify.class.getPackage().getName());
}
