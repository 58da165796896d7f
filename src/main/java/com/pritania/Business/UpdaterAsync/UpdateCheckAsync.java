/*
 * Asks the server for product info using the stored login and license key, and reports the outcome
 * to the listener. run calls startCheckForUpdate first and ends by calling finishCheckForUpdate
 * with the product info, or with null once an exception is caught. Each exception type goes to a
 * notify overload that logs it and turns it into a user message. For HTTPExceptionEx, status 429
 * reports a temporary block, and other codes fall through to the HTTPException mapping.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.Business.INetworkAccessor;
import com.pritania.Domain.Authentication;
import com.pritania.NetworkApi.HTTPExceptionEx;
import com.pritania.NetworkApi.ProductInfo;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.http.HTTPException;

public class UpdateCheckAsync implements Runnable {

	/**
	 * Appended only to the 401/403 message.
	 */
	private static String msgNote = 
			"NOTE: Products can't be updated in the first 12 hours since purchase.\n" +
			"Also only products that are bought in shop.example store can be updated with this updater.\n";
	
	public UpdateCheckAsync(Authentication inAuthentication, INetworkAccessor inNetworkAccessor, IUpdateCheckListener inListener) {
		mAuthentication = inAuthentication;
		mListener = inListener;
		mNetwork = inNetworkAccessor;
	}

	public void run() {
		mListener.startCheckForUpdate();
		
		try {
			ProductInfo productInfo = mNetwork.getProductInfo(mAuthentication.getLogin(), mAuthentication.getLicKey());
			// A null result prints an error but is still passed on to finishCheckForUpdate.
			if (productInfo == null) {
				mLog.log(Level.WARNING, "Incorrect product info data");
				mListener.printCheckForUpdateError("Incorrect product info data");
			}
			mListener.finishCheckForUpdate(productInfo);
		} catch (SocketTimeoutException e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		} catch (HTTPExceptionEx e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		} catch (HTTPException e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		} catch (ConnectException e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		} catch (ClassCastException e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		} catch (Exception e) {
			notify(e);
			mListener.finishCheckForUpdate(null);
		}
	}

	private void notify(SocketTimeoutException e) {
		mLog.log(Level.WARNING, "Error", e);
		mListener.printCheckForUpdateError("Connection timeout");
	}

	private void notify(HTTPExceptionEx e) {
		mLog.log(Level.SEVERE, "Connection error", e);
		// getData() is shown as the number of minutes to wait.
		if (e.getStatusCode() == 429) {
			mListener.printCheckForUpdateError("Too many attempts with the incorrect authentication data, your access is temporary blocked, try again after " + e.getData() + " minutes.");
		} else {
			// The cast selects the HTTPException overload; without it the call would resolve to
			// this method again and recurse.
			notify((HTTPException)e);
		}
	}

	private void notify(HTTPException e) {
		mLog.log(Level.SEVERE, "Connection error:  Code: " + e.getStatusCode(), e);
		
		// A 202 status arriving as an exception is reported as the server being busy.
		if (e.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
			mListener.printCheckForUpdateError("Server is busy, try again later (202)");
		} else if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			mListener.printCheckForUpdateError("Not found");
		} else if (e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN || e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			mListener.printCheckForUpdateError("Incorrect user name or license key (" + e.getStatusCode() + ") \n\n" + msgNote);
		} else if (e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			mListener.printCheckForUpdateError("Internal Server Error");
		} else {
			mListener.printCheckForUpdateError("Connection error:  Code: " + e.getStatusCode());
		}
	}

	private void notify(ClassCastException e) {
		mLog.log(Level.SEVERE, "Connection error", e);
		mListener.printCheckForUpdateError("Connection error: " + e.toString());
	}

	private void notify(ConnectException e) {
		mLog.log(Level.SEVERE, "Connection error", e);
		mListener.printCheckForUpdateError("Connection error: " + e.toString());
	}

	private void notify(Exception e) {
		mLog.log(Level.SEVERE, "Error", e);
		mListener.printCheckForUpdateError("See the log for more information");
	}

	private INetworkAccessor mNetwork;
	private Authentication mAuthentication;
	private IUpdateCheckListener mListener;
	private static Logger mLog = Logger.getLogger(UpdateCheckAsync.class.getPackage().getName());
}
