/*
 * Collects the login, license key, Remember choice and product folder on a Page, with the folder
 * field starting at Config's product directory. Next, Cancel and the Remember box fire their
 * commands through the Page's shared listener. Browse opens a folder chooser and fires
 * NEW_DIR_SELECTED only when a folder is approved. The listener reads the entries back through the
 * getters and, when one is rejected, calls the matching warning dialog. setBrowseEnabled locks the
 * folder field and its button together.
 */
package com.pritania.Gui.Pages;

import com.pritania.App.Config;
import com.pritania.Domain.Authentication;
import com.pritania.Gui.States.eMainViewAction;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PageWelcome extends Page
{
    public PageWelcome()
    {
        super("Welcome");

        add(new JLabel("<html>X-Updater keeps your product up to date. Enter your login and license key, "
                + "and choose the folder of the product.</html>"));
        add(Box.createVerticalStrut(GAP));

        add(new JLabel("Login:"));
        add(mLogin);
        add(new JLabel("License key:"));
        add(mLicKey);
        // Each toggle of the box fires REMEMBER at once, not only when Next is pressed.
        add(action(mRemember, eMainViewAction.REMEMBER));
        add(Box.createVerticalStrut(GAP));

        add(new JLabel("Product folder:"));
        // The field is filled from Config here, so Config must be initialised before this page is
        // built.
        mDir.setText(Config.INSTANCE.getProductDir().toString());
        JPanel dirRow = new JPanel();
        dirRow.setLayout(new BoxLayout(dirRow, BoxLayout.X_AXIS));
        dirRow.add(mDir);
        dirRow.add(Box.createHorizontalStrut(GAP));
        dirRow.add(mBrowse);
        mBrowse.addActionListener(e -> browse());
        add(dirRow);

        // BoxLayout stretches a component up to its maximum size, so capping the height at the
        // preferred one keeps each field one line tall while it still widens.
        for (JTextField field : new JTextField[] {mLogin, mLicKey, mDir})
            field.setMaximumSize(new Dimension(Short.MAX_VALUE, field.getPreferredSize().height));
        // The folder row is capped at the button's height for the same reason.
        dirRow.setMaximumSize(new Dimension(Short.MAX_VALUE, mBrowse.getPreferredSize().height));

        addButtons(action(new JButton("Next"), eMainViewAction.NEXT), action(new JButton("Cancel"), eMainViewAction.CANCEL));
    }

    private void browse()
    {
        // The chooser opens at whatever folder is typed in the field.
        JFileChooser chooser = new JFileChooser(mDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(getRootNode()) == JFileChooser.APPROVE_OPTION)
        {
            mDir.setText(chooser.getSelectedFile().getAbsolutePath());
            // Fired only after the field holds the new path, so a listener calling getDir sees the
            // chosen folder; a cancelled chooser fires nothing.
            fire(eMainViewAction.NEW_DIR_SELECTED);
        }
    }

    public Authentication getAuthentication()
    {
        // Built from the raw text of both fields; nothing is trimmed or checked here.
        return new Authentication(mLogin.getText(), mLicKey.getText());
    }

    public void setAuthentication(Authentication inAuthentication)
    {
        mLogin.setText(inAuthentication.getLogin());
        mLicKey.setText(inAuthentication.getLicKey());
    }

    public void setRemember(boolean inRemember)
    {
        mRemember.setSelected(inRemember);
    }

    public boolean getRememberState()
    {
        return mRemember.isSelected();
    }

    public String getDir()
    {
        return mDir.getText();
    }

    public void setBrowseEnabled(boolean inEnabled)
    {
        mDir.setEnabled(inEnabled);
        mBrowse.setEnabled(inEnabled);
    }

    public boolean getBrowseEnabled()
    {
        // Only the button is asked, since setBrowseEnabled always changes the field and the button
        // together.
        return mBrowse.isEnabled();
    }

    public void showIncorrectLoginDialog()
    {
        showIncorrect("The login must have at least 3 characters.", "Incorrect login");
    }

    public void showIncorrectLicKeyDialog()
    {
        showIncorrect("The license key must have at least 3 characters.", "Incorrect license key");
    }

    public void showIncorrectPathDialog()
    {
        showIncorrect("Choose the folder of the product.", "Incorrect product folder");
    }

    private void showIncorrect(String inMessage, String inTitle)
    {
        JOptionPane.showMessageDialog(getRootNode(), inMessage, inTitle, JOptionPane.WARNING_MESSAGE);
    }

    private final JTextField mLogin = new JTextField();
    private final JTextField mLicKey = new JTextField();
    private final JCheckBox mRemember = new JCheckBox("Remember");
    private final JTextField mDir = new JTextField();
    private final JButton mBrowse = new JButton("Browse...");
}
