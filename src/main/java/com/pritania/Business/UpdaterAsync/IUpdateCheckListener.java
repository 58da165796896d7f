/*
 * Callbacks for an update check: its start, its finish with product info, or an error message.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.NetworkApi.ProductInfo;

public interface IUpdateCheckListener {
	public void startCheckForUpdate();
	public void finishCheckForUpdate(ProductInfo productInfo);
	public void printCheckForUpdateError(String msg);
}
