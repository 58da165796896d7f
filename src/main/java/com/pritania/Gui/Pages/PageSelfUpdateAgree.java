/*
 * Asks to install a new version of X-Updater with a fixed notice, a text area the caller fills,
 * and Next and Cancel buttons. These fire NEXT and CANCEL, and each can be disabled.
 */
package com.pritania.Gui.Pages;

import com.pritania.Gui.States.eMainViewAction;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class PageSelfUpdateAgree extends Page
{
    public PageSelfUpdateAgree()
    {
        super("Self-update");
        add(new JLabel("<html>A new version of X-Updater is available. Click \"Next\" to install it.</html>"));
        add(Box.createVerticalStrut(GAP));
        mText = addTextArea();
        addButtons(mNext, mCancel);
    }

    public void setText(String inText)
    {
        mText.setText(inText);
    }

    public void setNextEnabled(boolean inEnabled)
    {
        mNext.setEnabled(inEnabled);
    }

    public void setCancelEnabled(boolean inEnabled)
    {
        mCancel.setEnabled(inEnabled);
    }

    private final JTextArea mText;
    /**
     * These are built before the constructor body runs, so addButtons and the setters find them
     * ready.
     */
    private final JButton mNext = action(new JButton("Next"), eMainViewAction.NEXT);
    private final JButton mCancel = action(new JButton("Cancel"), eMainViewAction.CANCEL);
}
