/*
 * Installation progress page whose end text says whether the files went in or errors occurred.
 */
package com.pritania.Gui.Pages;

public class PageInstall extends PageProgress
{
    public PageInstall()
    {
        super("Installation");
    }

    public void setProgressEnd(boolean inSucceeded)
    {
        end(inSucceeded ? "The files have been installed." : "The installation ended with errors.");
    }
}
