/*
 * Static Swing helpers. They show modal message dialogs, most of which add the configured log file
 * path and a support line to the text. They also give a group of components one common size and
 * move a frame to the center of a chosen screen. Every dialog blocks until the user closes it.
 */
package com.pritania.Gui;

import com.pritania.App.Config;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UiUtils
{
    public static void showErrorLookAtLog()
    {
        // A null parent makes JOptionPane center the dialog on the default frame rather than on
        // any application window.
        JOptionPane.showMessageDialog(null,
                "Error, for more information see the log file: "
                        + Config.INSTANCE.getLogFile()
                        + "\n\n\nGet support for X-Updater at: "
                        + "http://support.example/ticket",
                "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void showIncorrectJavaVersion(String currVersion)
    {
        JOptionPane.showMessageDialog(null,
                "The X-Updater requires java version 8 (1.8) your version is: "
                        + currVersion
                        + "\n\n\nGet support for the X-Updater at: "
                        + "http://support.example/ticket",
                "Java version error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The message is joined by string concatenation, so a non-String object is shown through its
     * toString and null is shown as "null".
     */
    public static void showCriticalDialog(Component parentComponent, Object message, String title)
    {
        JOptionPane.showMessageDialog(parentComponent,
                (message + "\n\nLog file: "
                + Config.INSTANCE.getLogFile()
                + "\nGet support for the X-Updater at: "
                + "http://support.example/ticket"),
                title, JOptionPane.ERROR_MESSAGE);
    }

  public static void showBetaEnabledDialog(Component parentComponent)
  {
    JOptionPane.showMessageDialog(parentComponent,
            "Warning! You have signed up to be a beta tester. \n" +
                    "The version you are about to get may contain bugs, missing features, may crash or look incorrect.\n" +
                    "If you do not intend to beta test this product please uncheck the beta version checkbox.\n" +
                    "Be advised that you may revert to the latest release version by unchecking the box.\n\n" +
                    "If product's developer doesn't provide a beta version you'll get the latest release version.",
            "Beta information", JOptionPane.WARNING_MESSAGE);
  }

  public static void showAlphaEnabledDialog(Component parentComponent)
  {
    JOptionPane.showMessageDialog(parentComponent,
            "Warning! You have signed up to be a alpha tester. \n" +
            "The version you are about to get is for private beta testers only.",
            "Alpha information", JOptionPane.WARNING_MESSAGE);
  }

  public static void showFreshEnabledDialog(Component parentComponent)
  {
    JOptionPane.showMessageDialog(parentComponent,
            "Warning! The entire aircraft data will be deleted " +
                    "and reinstalled. Note: all user data will be irreversibly deleted " +
                    "(e.g. camera settings, customer liveries, custom plugins etc...)",
            "Fresh installation information", JOptionPane.WARNING_MESSAGE);
  }

    /**
     * Finds the largest preferred width and the largest preferred height separately, then sets
     * preferred, minimum and maximum size to that pair. For example, 100x20 and 80x30 give 100x30
     * for both. An empty array changes nothing.
     */
    public static void makeSameSize(JComponent[] components)
    {
        Dimension result = new Dimension(0, 0);

        for(JComponent c: components)
        {
            Dimension size = c.getPreferredSize();

            if(size.width > result.width)
                result.width = size.width;

            if(size.height > result.height)
                result.height = size.height;
        }

        for(JComponent c: components)
        {
            c.setPreferredSize(result);
            c.setMinimumSize(result);
            c.setMaximumSize(result);
        }
    }

    /**
     * Copies all three size hints from inFrom to outTo.
     */
    public static void makeSameSize(JComponent inFrom, JComponent outTo)
    {
        outTo.setPreferredSize(inFrom.getPreferredSize());
        outTo.setMinimumSize(inFrom.getMinimumSize());
        outTo.setMaximumSize(inFrom.getMaximumSize());
    }

    /**
     * Centers the frame on the bounds of screen device screen. An index outside the device array
     * falls back to device 0. For a 1920x1080 screen at x=1920, y=0 and a 600x500 frame, the
     * location is (2580, 290). This uses the frame's current size, so it should be called after
     * the frame is sized.
     */
    public static void center(int screen, JFrame inOutFrame)
    {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] allDevices = env.getScreenDevices();

        int topLeftX, topLeftY, screenX, screenY, windowPosX, windowPosY;

        if (screen < allDevices.length && screen >= 0)
        {
            topLeftX = allDevices[screen].getDefaultConfiguration().getBounds().x;
            topLeftY = allDevices[screen].getDefaultConfiguration().getBounds().y;

            screenX = allDevices[screen].getDefaultConfiguration().getBounds().width;
            screenY = allDevices[screen].getDefaultConfiguration().getBounds().height;
        }
        else
        {
            topLeftX = allDevices[0].getDefaultConfiguration().getBounds().x;
            topLeftY = allDevices[0].getDefaultConfiguration().getBounds().y;

            screenX = allDevices[0].getDefaultConfiguration().getBounds().width;
            screenY = allDevices[0].getDefaultConfiguration().getBounds().height;
        }

        // Adding the screen's top-left offset places the frame on the chosen monitor within
        // multi-screen coordinates. A frame larger than the screen gets a position left of or
        // above that screen's origin.
        windowPosX = ((screenX - inOutFrame.getWidth()) / 2) + topLeftX;
        windowPosY = ((screenY - inOutFrame.getHeight()) / 2) + topLeftY;

        inOutFrame.setLocation(windowPosX, windowPosY);
    }
}
