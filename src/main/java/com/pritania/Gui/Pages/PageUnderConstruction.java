/*
 * Placeholder page with a fixed notice and only a Cancel button, which fires CANCEL to the page's
 * listener.
 */
package com.pritania.Gui.Pages;

import com.pritania.Gui.States.eMainViewAction;

import javax.swing.JButton;
import javax.swing.JLabel;

public class PageUnderConstruction extends Page
{
    public PageUnderConstruction()
    {
        super("Under construction");
        add(new JLabel("This part of X-Updater is under construction."));
        addButtons(action(new JButton("Cancel"), eMainViewAction.CANCEL));
    }
}
