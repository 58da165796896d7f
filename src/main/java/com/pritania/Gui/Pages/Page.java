package com.pritania.Gui.Pages;

import com.pritania.Gui.UiUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// What all pages share: the root panel with its heading, the one action listener
// that the buttons and checkboxes fire to, the row of buttons and the text areas.
public abstract class Page
{
    protected Page(String inHeading)
    {
        mRoot = new JPanel();
        mRoot.setLayout(new BoxLayout(mRoot, BoxLayout.Y_AXIS));
        mRoot.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        mRoot.setPreferredSize(new Dimension(430, 470));

        mHeading = new JLabel(inHeading);
        mHeading.setFont(mHeading.getFont().deriveFont(Font.BOLD, 16f));
        add(mHeading);
        add(Box.createVerticalStrut(GAP));
    }

    public JPanel getRootNode()
    {
        return mRoot;
    }

    public void setActionListener(ActionListener inListener)
    {
        mListener = inListener;
    }

    protected void add(Component inComponent)
    {
        if (inComponent instanceof JComponent)
            ((JComponent) inComponent).setAlignmentX(Component.LEFT_ALIGNMENT);
        mRoot.add(inComponent);
    }

    // a button or checkbox that fires the command to the page's listener
    protected <T extends AbstractButton> T action(T inButton, String inCommand)
    {
        inButton.addActionListener(e -> fire(inCommand));
        return inButton;
    }

    protected void fire(String inCommand)
    {
        if (mListener != null)
            mListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, inCommand));
    }

    // the buttons in a row at the bottom right of the page
    protected void addButtons(JButton... inButtons)
    {
        JPanel row = new JPanel();
        row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
        row.add(Box.createHorizontalGlue());
        UiUtils.makeSameSize(inButtons);
        for (JButton button : inButtons)
        {
            row.add(Box.createHorizontalStrut(GAP));
            row.add(button);
        }
        add(Box.createVerticalStrut(GAP));
        add(row);
    }

    // a read-only text area that scrolls
    protected JTextArea addTextArea()
    {
        JTextArea text = new JTextArea();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        add(new JScrollPane(text));
        return text;
    }

    // a new line at the end of the text area
    protected static void addLine(JTextArea inArea, String inText)
    {
        inArea.append(inArea.getText().isEmpty() ? inText : "\n" + inText);
    }

    // the box is coloured to warn while it is ticked
    protected static void warnWhenSelected(JCheckBox inBox)
    {
        inBox.setForeground(inBox.isSelected() ? WARNING : null);
    }

    protected final JLabel mHeading;
    private final JPanel mRoot;
    private ActionListener mListener;

    protected static final int GAP = 10;
    private static final Color WARNING = new Color(200, 60, 0);
}
