/*
 * Plain mutable holder grouping a directory, a name and a file list.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.NetworkApi.FileInfo;

import java.util.ArrayList;

public class ProductPackage {
	public String mDir;
	public String mName;
	public ArrayList<FileInfo> mFiles;
}
