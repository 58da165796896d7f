/*
 * Shows a placeholder page as one state of the wizard. The constructor builds the page and keeps
 * its root panel, enter and leave only toggle that panel's visibility, and the cancel action hands
 * the state manager a finishing state with an empty message, the cancel flag set and an empty
 * related-products list.
 */
package com.pritania.Gui.States;

import com.pritania.Gui.Pages.PageUnderConstruction;
import com.pritania.NetworkApi.RelProductList;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

//|----------------------------------------------------------------------------------------|
//| Page Under construction                                                                |
//|----------------------------------------------------------------------------------------|

public class StateUnderConstruction implements IState{
	public StateUnderConstruction(IStateManager inStateManager){
		this.mIStateManager = inStateManager;
        setupUI();
	}

    private void setupUI(){
    	mPage = new PageUnderConstruction();
        mPanel = mPage.getRootNode();

        //wire actions
        mPage.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent inAction) {
                // Only the cancel command is acted on; any other action command coming from the
                // page is ignored.
                if(inAction.getActionCommand().equals(eMainViewAction.CANCEL)){
                	mIStateManager.setState(new StateFinish("", true, new RelProductList()));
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
    public eState getStateId(){
    	return eState.SELF_UDERCONSTRUCTION;
    };

//--------------------------------------------------------------------------
private JPanel                 mPanel;
private IStateManager          mIStateManager;
/**
 * Kept so the listener wired in setupUI stays tied to the page whose root panel this state shows.
 */
private PageUnderConstruction  mPage;
}
