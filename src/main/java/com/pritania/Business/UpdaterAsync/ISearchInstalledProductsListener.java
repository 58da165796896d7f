/*
 * Callbacks for a search task that reports a total count, per-file progress, errors and the
 * resulting product list.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.NetworkApi.RelProductList;

public interface ISearchInstalledProductsListener {
	public void startProgress(int filesLength, String msg);
	public void progressValue(int counter, String fileName);
	public void printError(String msg);
	public void endProgress(RelProductList inProducts);
}
