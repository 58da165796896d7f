/*
 * Finds which related products are not yet installed by looking for their detection files near the
 * product folder. For each RelProduct, makePath walks up to the nearest ancestor ending with its
 * directory restriction and collectFiles lists every file under it. A product counts as installed
 * only when each of its detection strings ends some listed path. The result holds only products
 * not found. Consecutive entries sharing a restriction reuse the last file list, so grouping them
 * avoids repeated walks.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.NetworkApi.RelProduct;
import com.pritania.NetworkApi.RelProductList;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SearchInstalledProductsAsync implements Runnable {

	public SearchInstalledProductsAsync(Path inProductFolder, RelProductList inDetection, ISearchInstalledProductsListener inListener) {
		mProductFolder = inProductFolder;
		mDetection = inDetection;
		mListener = inListener;
	}

	public void run() {
		mThread = Thread.currentThread();
		try {
			// The maximum is the number of related products, and counter advances once per
			// product, including skipped ones.
			mListener.startProgress(mDetection.mRelProducts.size(), "Searching for installed products");
			mListener.endProgress(selectFiles(mDetection));
		} catch (Exception e) {
			mLog.log(Level.SEVERE, "Update problem", e);
			String msg = e.getMessage();
			if (msg == null || msg.isEmpty()) {
				msg = "[REL] Error while searching the installed products, see the log for more information.";
			}
			mListener.printError(msg);
			mListener.endProgress(null);
		}
	}

	private Collection<Path> collectFiles(Path dir) throws IOException {
		final ArrayList<Path> paths = new ArrayList<>();
		FileVisitor<Path> fv = new SimpleFileVisitor<Path>() {
			// Counts per walk; the running count appears only in the progress text, while the
			// value passed is always 0.
			int fileCounter = 0;
			@Override
			public FileVisitResult visitFile(Path file,	BasicFileAttributes attrs) throws IOException {
				if (mThread.isInterrupted()) {
					return FileVisitResult.TERMINATE;
				}
				if (!attrs.isDirectory()) {
					paths.add(file);
					mListener.progressValue(0, dir.toString() + " : " + Integer.toString(fileCounter));
					fileCounter++;
				}
				return FileVisitResult.CONTINUE;
			}
		};
		try {
			Files.walkFileTree(dir, fv);
		} catch (IOException e) {
			e.printStackTrace();
			throw e; // a list read in part would judge installed products as missing
		}
		return paths;
	}
	
	private Collection<Path> getFileList(int counter, Path dir) throws IOException {
		mListener.progressValue(counter, "checking files in: " + dir);
		mLog.log(Level.INFO, "[REL] checking files in: " + dir);
		return collectFiles(dir);
	}
	
	private RelProductList selectFiles(RelProductList inDetection) throws Exception {
		RelProductList out = new RelProductList();
		out.mRelProducts = new ArrayList<>();
		int counter = 0;
		String dirRestriction = null;	
		Collection<Path> filesList = null;
		
		for (RelProduct relProduct : inDetection.mRelProducts) {
			if (mThread.isInterrupted()) {
				break;
			}
			
			// If the first restriction has no folder, filesList stays null, so later products with
			// the same restriction are skipped at the null check below.
			if (dirRestriction == null) {
				dirRestriction = relProduct.mDirRestriction;
				Path dir = makePath(dirRestriction);
				if (dir == null) {
					mLog.log(Level.WARNING, "[REL] Path not found for restriction: " + dirRestriction);
					counter++;
					continue;
				}
				filesList = getFileList(counter, dir);
			} else if (!relProduct.mDirRestriction.equals(dirRestriction)) {
				dirRestriction = relProduct.mDirRestriction;
				Path dir = makePath(dirRestriction);
				if (dir == null) {
					mLog.log(Level.WARNING, "[REL] Path not found for restriction: " + dirRestriction);
					filesList = null;
					counter++;
					continue;
				}
				filesList = getFileList(counter, dir);
			}
			
			mLog.log(Level.INFO, "[REL] searching: " + relProduct.mTitle);
			
			// Products without a file list are left out of the result, the same as installed ones.
			if (filesList == null) {
				mLog.log(Level.INFO, "[REL] There are no files to check installed products, restriction: " + dirRestriction);
				counter++;
				continue;
			}
			
			mListener.progressValue(counter, dirRestriction);
			
			int detected = 0;
			for (String detection : relProduct.mDetection) {
				boolean contains = contains(filesList, detection);
				if (mThread.isInterrupted()) {
					break;
				}
				if (contains) {
					detected++;
				}
			}
			
			// An empty detection list gives 0 == 0, so such a product always counts as installed.
			if (detected == relProduct.mDetection.size()) {
				mLog.log(Level.INFO, "[REL] Found installed: " + relProduct.mTitle);
			} else {
				out.mRelProducts.add(relProduct);
			}
			
			counter++;
		}
		
		return out;
	}
	
	/**
	 * The match is a plain string suffix, so "bin/tool.exe" also matches "/a/xbin/tool.exe", and
	 * the separator must match the platform's.
	 */
	private boolean contains(Collection<Path> filesList, String what) {
		for (Path file : filesList) {
			if (mThread.isInterrupted()) {
				break;
			}
			if (file.toString().endsWith(what)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Restrictions containing "./" or ".\", which also covers "../", are rejected. Path.endsWith
	 * compares whole name elements, so "prod" matches /opt/prod but not /opt/myprod; with folder
	 * /opt/a/b and restriction "a", the result is /opt/a after one step up. It returns null after
	 * passing the root or after 200 steps.
	 */
	private Path makePath(String restriction) throws Exception {
		final int borderLevel = 200;	
		if (restriction.contains("./") || restriction.contains(".\\")) {
			throw new Exception("Incorrect the restriction dir -> " + restriction);
		}
		Path candidate = Paths.get(mProductFolder.toString());
		int counter = 0;
		
		// walk up from the product folder until a folder ending with the restriction is found
		while (true) {
			counter++;
			if (candidate == null) {
				return null;
			}
	
			if (candidate.endsWith(restriction)) {
				break;
			}
			candidate = candidate.getParent();
					
			if (counter > borderLevel) {
				mLog.log(Level.SEVERE, "Infinity while.");
				return null;
			}
		}
	
		return candidate;
	}

	private Path mProductFolder;
	private Thread mThread;
	private RelProductList mDetection;
	private ISearchInstalledProductsListener mListener;
	private static Logger mLog = Logger.getLogger(SearchInstalledProductsAsync.class.getPackage().getName());
}
