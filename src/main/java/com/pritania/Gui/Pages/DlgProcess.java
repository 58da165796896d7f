/*
 * Builds a fixed-size window with one line of text above an animated progress bar, titled from the
 * shared Config and centred by UiUtils once packed.
 */
package com.pritania.Gui.Pages;

import com.pritania.App.Config;
import com.pritania.Gui.UiUtils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

// The window shown while the client checks for a newer version of itself.
public class DlgProcess extends JFrame
{
    public DlgProcess()
    {
        setTitle(Config.INSTANCE.getTitle());
        // Closing this window ends the whole program, not just the window.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JProgressBar progress = new JProgressBar();
        // Indeterminate, so the bar animates without a value; no maximum or step count is ever
        // given to it.
        progress.setIndeterminate(true);

        JPanel panel = new JPanel(new BorderLayout(GAP, GAP));
        panel.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
        panel.add(new JLabel("X-Updater is checking for a newer version of itself..."), BorderLayout.NORTH);
        panel.add(progress, BorderLayout.CENTER);

        add(panel);
        setResizable(false);
        pack();
        UiUtils.center(0, this);
    }

    private static final int GAP = 15;
}
