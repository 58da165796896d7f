/*
 * Verification progress page that ends by summing up the packages found: files to add, update and
 * delete, and the compressed size to download.
 */
package com.pritania.Gui.Pages;

import com.pritania.Business.UpdaterAsync.ProductPackage;
import com.pritania.FileSys.FileUtils;
import com.pritania.NetworkApi.FileInfo;

import java.util.ArrayList;

public class PageVerify extends PageProgress
{
    public PageVerify()
    {
        super("Verification");
    }

    // what is to be done: the files to add, update and delete, and the download size
    public void setProgressEnd(ArrayList<ProductPackage> inProducts)
    {
        // A null list means the run failed or was stopped, while an empty list gives zero counts.
        if (inProducts == null)
        {
            end("The verification failed or was stopped.");
            return;
        }

        // One counter per eState value, indexed by ordinal, so every state is counted even where
        // it is not printed.
        int[] counts = new int[FileInfo.eState.values().length];
        long download = 0;
        for (ProductPackage product : inProducts)
        {
            for (FileInfo file : product.mFiles)
            {
                counts[file.mState.ordinal()]++;
                // Only files to add or update are downloaded, so their compressed sizes are
                // summed. For example, 1000 and 500 give 1500 bytes before toMegaBytes converts
                // them.
                if (file.mState == FileInfo.eState.ADD || file.mState == FileInfo.eState.UPDATE)
                    download += file.mCompressedSize;
            }
        }

        end("Files to add: " + counts[FileInfo.eState.ADD.ordinal()]
                + "\nFiles to update: " + counts[FileInfo.eState.UPDATE.ordinal()]
                + "\nFiles to delete: " + counts[FileInfo.eState.DELETE.ordinal()]
                + String.format("\nDownload size: %.2f MB", FileUtils.toMegaBytes(download)));
    }
}
