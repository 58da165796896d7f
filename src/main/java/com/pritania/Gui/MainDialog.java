/*
 * Builds the main window as a fixed-size frame. A bordered list of step names sits on the left,
 * and a vertical panel on the right shows the current page. setPage swaps the page and moves the
 * list highlight to the entry at the state's value. A ListSelector then holds the highlight on
 * that entry, so the list shows progress and cannot be used to navigate. The constructor builds
 * the UI and shows the window immediately.
 */
package com.pritania.Gui;

import com.pritania.App.Config;
import com.pritania.Gui.States.IState;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class MainDialog extends JFrame {
    public MainDialog()
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setupUi();
        setVisible(true);
    }

    /**
     * Only one page is held at a time: the previous one is removed before the new one is added. A
     * null panel just clears the page while still updating the highlight. inState.value is used as
     * a list index, so it must match the position of the step's name in setupList.
     */
    public void setPage(final JPanel inPanel, final IState.eState inState)
    {
        if(mCurrPage != null)
            mStatePanel.remove(mCurrPage);

        mCurrPage = inPanel;

        // Index 0 places the page above the empty placeholder panel added in setupUi.
        if(inPanel != null)
            mStatePanel.add(mCurrPage, 0);

        // A new selector is installed for every state, because each one pins a single index.
        mList.setSelectionModel(new ListSelector(inState.value));
        mList.setSelectedIndex(inState.value);
    }

    private void setupUi()
    {
        //Set main window properties.
        setTitle(Config.INSTANCE.getTitle());
        setMinimumSize(new Dimension(400, 300));
        setMaximumSize(new Dimension(800, 600));
        setPreferredSize(new Dimension(600, 500));
        setSize(getPreferredSize());

        setupList();

        mStatePanel = new JPanel();
        mStatePanel.setLayout(new BoxLayout(mStatePanel, BoxLayout.Y_AXIS));
        mStatePanel.add(new JPanel());

        JPanel horizontalPanel = new JPanel();
        horizontalPanel.setBorder(BorderFactory.createEmptyBorder(GAP,GAP,GAP,GAP));

        horizontalPanel.setLayout(new BoxLayout(horizontalPanel, BoxLayout.X_AXIS));
        horizontalPanel.add(mList);
        horizontalPanel.add(Box.createHorizontalStrut(GAP));
        horizontalPanel.add(mStatePanel);

        setResizable(false);

        add(horizontalPanel);
        UiUtils.center(0, this);
        pack();
    }

    private void setupList()
    {
        mList = new JList();
        mList.setPreferredSize(new Dimension(120, 500));
        mList.setMinimumSize(mList.getPreferredSize());
        mList.setMaximumSize(mList.getPreferredSize());

        // The order these entries are added sets the indexes that setPage selects.
        DefaultListModel<String> listModel = new DefaultListModel<>();

        listModel.addElement("Self-update");
        listModel.addElement("Welcome");
        listModel.addElement("Information");
        listModel.addElement("Verification");
        listModel.addElement("Installation");
        listModel.addElement("Finish");

        mList.setBorder(new LineBorder(Color.BLACK));
        mList.setModel(listModel);
        mList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    }

    // Keeps the selection pinned to the current state's entry regardless of user clicks.
    private class ListSelector extends DefaultListSelectionModel
    {
        public ListSelector(int inIndex)
        {
            mIndex = inIndex;
        }

        @Override
        public void setSelectionInterval(int index0, int index1)
        {
            // The requested interval is ignored and only mIndex is selected, so user clicks cannot
            // move the highlight. An index of -1 leaves the selection unchanged.
            if(mIndex != -1)
            {
                super.setSelectionInterval(mIndex, mIndex);
            }
        }

        private int mIndex = -1;
    }


    private JPanel mStatePanel;
    private JPanel mCurrPage;
    private JList mList;

    /**
     * Pixel size used both for the outer empty border and for the gap between the list and the
     * page panel.
     */
    private static final int GAP = 15;
}
