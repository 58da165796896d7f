/*
 * Shows modal Swing error dialogs titled "Connection error" for HTTP and connection failures.
 */
package com.pritania.Gui;

import java.net.ConnectException;

import javax.swing.JOptionPane;
import javax.xml.ws.http.HTTPException;

public class UserConnectionNotification
{
    public static void notify(HTTPException e)
    {
        // The null parent uses Swing's default frame, and the status code is appended, e.g. "...
        // Code: 404".
        JOptionPane.showMessageDialog(null, e.toString() + " Code: " + e.getStatusCode(), "Connection error", JOptionPane.ERROR_MESSAGE);
    }

    public static void notify(ConnectException e)
    {
        JOptionPane.showMessageDialog(null, e.toString(), "Connection error", JOptionPane.ERROR_MESSAGE);
    }
}
