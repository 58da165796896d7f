/*
 * Shows the product name, a text area, and checkboxes for the beta, alpha and fresh options, with
 * Back, Next and Cancel buttons. Each box and button fires its eMainViewAction command to the
 * page's listener. The caller reads the boxes back through the get...State methods. Ticking a box
 * does not recolour it, so the caller must call the setChk...Color methods.
 */
package com.pritania.Gui.Pages;

import com.pritania.Gui.States.eMainViewAction;

import java.awt.Font;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class PageInformation extends Page
{
    public PageInformation()
    {
        super("Information");

        mProductName.setFont(mProductName.getFont().deriveFont(Font.BOLD));
        add(mProductName);
        add(Box.createVerticalStrut(GAP));
        mText = addTextArea();
        add(Box.createVerticalStrut(GAP));

        add(action(mBeta, eMainViewAction.BETA_ENABLED));
        add(action(mAlpha, eMainViewAction.ALPHA_ENABLED));
        // The alpha box starts hidden until showAlphaCheckBox reveals it, and while hidden it
        // keeps whatever tick it had.
        mAlpha.setVisible(false);
        add(action(mFresh, eMainViewAction.FRESH_ENABLED));

        addButtons(mBack, mNext, action(new JButton("Cancel"), eMainViewAction.CANCEL));
    }

    public void setProductName(String inName)
    {
        mProductName.setText(inName);
    }

    public void setText(String inText)
    {
        mText.setText(inText);
    }

    public void addText(String inText)
    {
        addLine(mText, inText);
    }

    public void clearText()
    {
        mText.setText("");
    }

    public void showAlphaCheckBox(boolean inShow)
    {
        mAlpha.setVisible(inShow);
    }

    public void setBetaEnabled(boolean inEnabled)
    {
        mBeta.setSelected(inEnabled);
        // Setting the tick from code fires no action event, so the warning colour is refreshed
        // here.
        setChkBetaColor();
    }

    public boolean getBetaEnabledState()
    {
        return mBeta.isSelected();
    }

    public boolean getAlphaEnabledState()
    {
        return mAlpha.isSelected();
    }

    public boolean getFreshEnabledState()
    {
        return mFresh.isSelected();
    }

    public void setChkBetaColor()
    {
        warnWhenSelected(mBeta);
    }

    public void setChkAlphaColor()
    {
        warnWhenSelected(mAlpha);
    }

    public void setChkFreshColor()
    {
        warnWhenSelected(mFresh);
    }

    public void setBackEnabled(boolean inEnabled)
    {
        mBack.setEnabled(inEnabled);
    }

    public void setNextEnabled(boolean inEnabled)
    {
        mNext.setEnabled(inEnabled);
    }

    /**
     * The single space gives the label a line's height before a name is set.
     */
    private final JLabel mProductName = new JLabel(" ");
    private final JTextArea mText;
    private final JCheckBox mBeta = new JCheckBox("Beta version");
    private final JCheckBox mAlpha = new JCheckBox("Alpha version");
    private final JCheckBox mFresh = new JCheckBox("Fresh installation");
    /**
     * Field initialisers run after Page's constructor and before the constructor body, so these
     * buttons exist when addButtons places them.
     */
    private final JButton mBack = action(new JButton("Back"), eMainViewAction.BACK);
    private final JButton mNext = action(new JButton("Next"), eMainViewAction.NEXT);
}
