package com.pritania.Gui.Pages;

import com.pritania.Gui.States.eMainViewAction;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

// What the Verification and Installation pages share: a progress bar with a line of context under it,
// the text of how the work ended, and the Next and Cancel buttons.
public abstract class PageProgress extends Page
{
    protected PageProgress(String inHeading)
    {
        super(inHeading);

        mProgress.setStringPainted(true);
        mProgress.setMaximumSize(new Dimension(Short.MAX_VALUE, mProgress.getPreferredSize().height));
        add(mProgress);
        add(mContext);
        add(Box.createVerticalStrut(GAP));
        mText = addTextArea();

        addButtons(mNext, action(new JButton("Cancel"), eMainViewAction.CANCEL));
    }

    public void setProgressSize(int inMax, String inContext)
    {
        mProgress.setMaximum(inMax);
        mContext.setText(inContext);
    }

    public void setProgressValue(int inValue, String inContext)
    {
        mProgress.setValue(inValue);
        mContext.setText(inContext);
    }

    public void setNextEnabled(boolean inEnabled)
    {
        mNext.setEnabled(inEnabled);
    }

    // the bar full, and the text of how the work ended
    protected void end(String inText)
    {
        mProgress.setValue(mProgress.getMaximum());
        mText.setText(inText);
    }

    private final JProgressBar mProgress = new JProgressBar();
    private final JLabel mContext = new JLabel(" ");
    private final JTextArea mText;
    private final JButton mNext = action(new JButton("Next"), eMainViewAction.NEXT);
}
