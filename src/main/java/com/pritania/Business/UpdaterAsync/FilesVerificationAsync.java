/*
 * Works out, on a worker thread, which files of a product and its sub-products must be downloaded
 * or removed. run first builds one ProductPackage per product by fetching that product's file list
 * from the server. verify then walks each product folder on disk, and selectFilesOfProduct
 * compares every server entry against what is there, replacing each package's file list with only
 * the entries that need action. Progress and the final list go to the listener; any exception
 * instead produces an error message and endProgress(null). run must be the entry point, because it
 * sets mThread, which every loop polls so an interrupt stops the work early.
 */
package com.pritania.Business.UpdaterAsync;

import com.pritania.App.Config;
import com.pritania.Business.INetworkAccessor;
import com.pritania.FileSys.FileUtils;
import com.pritania.NetworkApi.FileInfo;
import com.pritania.NetworkApi.ProductInfo;
import com.pritania.NetworkApi.ProductInfoSnapshot;
import com.pritania.hal.Link;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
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

public class FilesVerificationAsync implements Runnable {

	/**
	 * fresh asks for the full file list and wipes existing files before comparison; isSelfUpdate
	 * forces the full list for the master product.
	 */
	public FilesVerificationAsync(Path inProductFolder, ProductInfo inUpdatePackage, 
			boolean fresh, boolean isSelfUpdate, INetworkAccessor inNetworkAccessor, IFilesVerificationListener inListener) {
		mUpdatePackage = inUpdatePackage;
		mProductFolder = inProductFolder;
		mListener = inListener;
		mFresh = fresh;
		mSelfUpdate = isSelfUpdate;
		mNetwork = inNetworkAccessor;
	}

	public void run() {
		// Set before any other work, because collectFiles and the selection loops read mThread;
		// calling them from anywhere but run would throw a NullPointerException.
		mThread = Thread.currentThread();
		try {
			// After an interrupt, verify still returns the packages handled so far, so the
			// listener can receive a partial list rather than null.
			mListener.endProgress(verify(makeProductPackages()));
		} catch (Exception e) {
			mLog.log(Level.SEVERE, "Update problem", e);
			String msg = e.getMessage();
			if (msg == null || msg.isEmpty()) {
				msg = "Error during update, see the log for more information.";
			}
			mListener.printError(msg);
			mListener.endProgress(null);
		}
	}
	
	private ProductPackage makeProductPackage(String productDir, ProductInfo productInfo, boolean fresh) throws Exception {
		ProductPackage productPackage = new ProductPackage();
		productPackage.mDir = productDir;
		productPackage.mName = productInfo.mName;

		// A product with no snapshots aborts the whole run through run's exception handler.
		if (productInfo.mSnapshots.length == 0) {
			throw new Exception(productInfo.mName + " does not have any snapshots");
		}
		
		if (productInfo.mSnapshots.length > 1) {
			mLog.log(Level.WARNING, productInfo.mName + " has more than one snapshot, the first one will be used.");
		}
		
		ProductInfoSnapshot currSnapshot = productInfo.mSnapshots[0]; // for now just one, the first one

		if (currSnapshot.mLinks.containsKey("xu:files") == false) {
			throw new Exception(productInfo.mName + " link 'xu:files' is not found");
		}
			
		Link link = currSnapshot.mLinks.get("xu:files");
		String finalLink = "https://" + link.mHref + "?since=" + (fresh ? 0 : Config.INSTANCE.getPackageVersion());
		
		productPackage.mFiles = mNetwork.getFileList(new URL(finalLink));
		return productPackage;
	}
	
	/**
	 * The master product is first in the list and sub-products follow, so verify reads the
	 * master's name from index 0; each sub-product is always requested fresh and found by
	 * resolving its location against the configured product dir.
	 */
	private ArrayList<ProductPackage> makeProductPackages() throws Exception {
		ArrayList<ProductPackage> out = new ArrayList<ProductPackage>();

		boolean fresh = mFresh;
		// Only the local flag changes, so a self update affects the since value alone; the
		// deletion step in selectFilesOfProduct reads mFresh, which stays as passed in.
		if (mSelfUpdate) {
			fresh = true;
		}
		
		// master product info first, sub-products last 
		ProductPackage productPackage = makeProductPackage(mProductFolder.toString(), mUpdatePackage, fresh);
		out.add(productPackage); 

		if (mUpdatePackage.mSubProducts != null) {
			for (ProductInfo product : mUpdatePackage.mSubProducts) {
				String path = product.mLocation.resolvePath(Config.INSTANCE.getProductDir().toString()).toString();
				ProductPackage p = makeProductPackage(path, product, true);
				out.add(p);
			}
		}

		mLog.log(Level.INFO, out.size() + " products should be checked");
		return out;
	}
	
	/**
	 * Counts the server entries before any filtering, and the total becomes the progress maximum.
	 */
	private int getFilesCount(ArrayList<ProductPackage> inProducts) {
		int out = 0;
		for (ProductPackage product : inProducts) {
			out += product.mFiles.size();
		}
		return out;
	}

	/**
	 * A path must match by its string form and also still exist on disk, since files deleted in
	 * fresh mode or removed meanwhile may remain listed; otherwise null.
	 */
	private Path getFile(Collection<Path> currFiles, Path file) {
		for (Path currFile : currFiles) {
			if (currFile.toString().equals(file.toString())) {
				return new File(file.toString()).exists() ? file : null; 
			}
		}
		return null;
	}
	
	private ArrayList<FileInfo> selectFilesOfProduct(ArrayList<FileInfo> inFiles, 
			String productDir, 
			Collection<Path> productsFiles) throws Exception {
		ArrayList<FileInfo> out = new ArrayList<FileInfo>();

		// Every collected file is deleted except those whose path contains one of the updater
		// names. Survivors are put back into productsFiles, so the lookups below see only them and
		// each deleted ADD or UPDATE entry is reported as [+].
		if (mFresh) {
			mLog.log(Level.INFO, "\n\nRemove files due fresh installation");
			int deletedFiles = 0; 
			Collection<Path> delFiles = new ArrayList<>(productsFiles);
			productsFiles.clear();
			for (Path prodFile : delFiles) {
				String stringPath = prodFile.toString();
				// the updater's own files are kept
				if (stringPath.contains("x-updater") 
						|| stringPath.contains("X-Updater-Client")
						|| stringPath.contains("X-Updater"))  {
					productsFiles.add(prodFile);
					continue;
				}
				if (FileUtils.deleteRecursive(prodFile)) {
					mLog.log(Level.INFO, "FRESH [-] File: " + prodFile.toString());
					deletedFiles++;
				}
			}
			for (Path prodFile : productsFiles) {
				mLog.log(Level.INFO, "FRESH [N] File: " + prodFile.toString());
			}
			mLog.log(Level.INFO, "Removed " + deletedFiles + " files due fresh installation\n\n");
		}
		
		
		for (FileInfo currServFile : inFiles) {
			if (mThread.isInterrupted()) {
				break;
			}
			
			try {
				mListener.progressValue(mFileCounter, currServFile.mLocation);
				
				// NONE entries change nothing, so they are logged as [?] and then also as [N].
				boolean isUpToDate = true;
				switch (currServFile.mState) {
				case NONE:
					mLog.log(Level.WARNING, "[?] File: " + currServFile.mLocation);
					break;
				case ADD:
				case UPDATE:
					Path existFile = getFile(productsFiles, Paths.get(productDir, currServFile.mLocation));
					
					if (existFile == null) {
						out.add(currServFile);
						mLog.log(Level.INFO, "[+] File: " + currServFile.mLocation);
						isUpToDate = false;
						break;
					}
					
					// A nonzero size is checked by hash. A size of 0 is accepted only when the
					// local file is empty too: with a server size of 0 and a 12-byte local file,
					// the entry falls through and is added as [!].
					if (currServFile.mRealSize != 0) {
						String hash = FileUtils.getHash(existFile); // Get from disk
						if (!hash.equals(currServFile.mHash)) {
							out.add(currServFile);
							mLog.log(Level.INFO, "[!] File: " + currServFile.mLocation);
							isUpToDate = false;
						}
						System.gc(); // GC to clear memory
						break;
					} else if (new File(existFile.toString()).length() == currServFile.mRealSize) {
						break;
					}
					out.add(currServFile);
					mLog.log(Level.INFO, "[!] File: " + currServFile.mLocation);
					isUpToDate = false;
					break;
				// DELETE entries are kept only if the file is still present, so out holds only
				// removals that will have an effect.
				case DELETE:
					existFile = getFile(productsFiles, Paths.get(productDir, currServFile.mLocation));
					if (existFile != null) {
						mLog.log(Level.INFO, "[-] File: " + currServFile.mLocation);
						out.add(currServFile);
						isUpToDate = false;
					}
					break;
				}

				if (isUpToDate) {
					mLog.log(Level.INFO, "[N] File: " + currServFile.mLocation);
				}

				// The counter runs across all products and advances only after an entry is fully
				// processed.
				mFileCounter++;
			} catch (ClosedByInterruptException e) {
				mLog.log(Level.WARNING, "Interrupted", e.toString());
				break;
			} catch (Exception e) {
				mLog.log(Level.WARNING, "Problem while choosing files: ", e.toString());
				// Any other failure is rethrown and reaches run, which reports it and ends with
				// null.
				throw e;
			}
		}

		return out;
	}
	
	/**
	 * Only regular files are collected, and an interrupt ends the walk with whatever has been
	 * gathered.
	 */
	private Collection<Path> collectFiles(Path dir) throws IOException {
		final ArrayList<Path> paths = new ArrayList<>();

		FileVisitor<Path> fv = new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file,	BasicFileAttributes attrs) throws IOException {
				if (mThread.isInterrupted()) {
					return FileVisitResult.TERMINATE;
				}
				
				if (!attrs.isDirectory()) {
					paths.add(file);
				}
				return FileVisitResult.CONTINUE;
			}
		};
		try {
			Files.walkFileTree(dir, fv);
		} catch (IOException e) {
			e.printStackTrace();
			if (Files.exists(dir)) { // a folder not there yet has no files, one read in part is an error
				throw e;
			}
		}
		return paths;
	}

	/**
	 * Each package's file list is ordered by sortForDeletedState and then replaced by its selected
	 * entries. An interrupt before a product leaves that product and all later ones out of the
	 * result.
	 */
	private ArrayList<ProductPackage> verify(ArrayList<ProductPackage> inProducts) throws Exception {
		ArrayList<ProductPackage> out = new ArrayList<>();
		
		mFileCounter = 0;
		mListener.startProgress(getFilesCount(inProducts), "Search for files that need to be updated");
		String mainProductName = "";
		
		if (inProducts.size() > 0) {
			mainProductName = inProducts.get(0).mName;
		}
		
		for (ProductPackage product: inProducts) {
			if (mThread.isInterrupted()) {
				break;
			}
			mLog.log(Level.INFO, "Verify files of: " + product.mName + " in the dir: " + product.mDir);
			mListener.updateProgressContext("Prepare products files");
			mLog.log(Level.INFO, "Collect files of: " + product.mName);
			Collection<Path> paths = collectFiles(Paths.get(product.mDir));
			mLog.log(Level.INFO, "Sort collected files of: " + product.mName);
			product.mFiles = FileUtils.sortForDeletedState(product.mFiles);
			mListener.updateProgressContext(product.mName);
			product.mFiles = selectFilesOfProduct(product.mFiles, product.mDir, paths);
			out.add(product);
		}
		
		// Restores the master product's name as the progress context; it stays an empty string
		// when there are no products.
		mListener.updateProgressContext(mainProductName);
		return out;
	}

	private INetworkAccessor mNetwork;
	private Path mProductFolder;
	private ProductInfo mUpdatePackage;
	private IFilesVerificationListener mListener;
	private int mFileCounter;
	private boolean mFresh, mSelfUpdate;
	private Thread mThread;
	private static Logger mLog = Logger.getLogger(FilesVerificationAsync.class.getPackage().getName());
}
