/*
 * Declares the network operations the updater relies on: getting a ProductInfo for a login and
 * inLicKey, listing files at a link, downloading a file to a path, and getting related products.
 */
package com.pritania.Business;

import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.RelProductList;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;

public interface INetworkAccessor
{
    ProductInfo getProductInfo(String inLogin, String inLicKey) throws Exception;

    ArrayList<FileInfo> getFileList(URL inLink) throws Exception;

    void downloadFile(URL inFileUrl, Path inPath) throws Exception;

    RelProductList getRelatedProduct(URL aApiLink) throws Exception;
}
