/*
 * Static helpers for file work. They gzip a file to a new file and back, and they make an MD5 hex
 * checksum. Larger files get that checksum from a fixed number of equal-sized pieces chosen by
 * size tier. Other helpers delete files and trees, including a climb up through emptied parent
 * directories that stops at a base directory. There are also UTF-8 string save and load,
 * create-if-missing helpers, and a lookup of the directory holding the code's jar. No state is
 * shared between the methods; each works only on the paths it is given.
 */
package com.pritania.FileSys;

import com.pritania.NetworkApi.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Hex;

public class FileUtils
{
    /**
     * Uses binary units, so 1536 bytes gives 1.5 and 1048576 bytes gives 1024.0.
     */
    public static double toKiloBytes(long inBytes)
    {
        return inBytes / 1024.0;
    }

    public static double toMegaBytes(long inBytes)
    {
        return toKiloBytes(inBytes) / 1024.0;
    }

    /**
     * Reads the whole input into memory and writes it gzip-compressed to inOutput, replacing any
     * file already there. It returns the output path.
     */
    public static Path pack(Path inInput, Path inOutput) throws IOException
    {
        Path outPath = Paths.get(inOutput.toString());
        byte[] bytes;

        if(!Files.exists(inInput))
            throw new FileNotFoundException("The file <" + inInput + "> doesn't exist.");

        // The anonymous GZIPOutputStream subclass reaches the protected Deflater field def in its
        // instance initializer. This is how the compression level gets raised, because
        // GZIPOutputStream has no constructor that takes a level.
        try (FileOutputStream dest = new FileOutputStream(outPath.toString());
        GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(dest))
        {
            {
                def.setLevel(Deflater.BEST_COMPRESSION);
            }
        })
        {
            bytes = Files.readAllBytes(inInput);
            out.write(bytes);
        }

        return outPath;
    }

    /**
     * Streams the gzip file inFrom into inTo in 1 KiB chunks. The resources close in reverse
     * order, so the output is flushed before the streams are released.
     */
    public static void unpack(Path inFrom, Path inTo) throws IOException
    {
        int len;
        byte[] buffer = new byte[1024];

        try (FileInputStream fis = new FileInputStream(inFrom.toString());
            BufferedInputStream zin = new BufferedInputStream(
                    new GZIPInputStream(fis));
            BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(inTo.toString())))
        {
            while ((len = zin.read(buffer)) > 0)
                dest.write(buffer, 0, len);
        }
        catch (IOException e)
        {
            // Rethrows with the source path, the source file's current size in bytes and the
            // target path added, while keeping the original exception as the cause.
            throw new IOException(e.getMessage() + " file from: " + inFrom.toString() + " : " + new File(inFrom.toString()).length() + "\n\tFile to: " + inTo.toString(), e);
        }
    }

    /**
     * Sorts the given list in place by mState in descending order and returns that same list, not
     * a copy.
     */
    public static ArrayList<FileInfo> sortForDeletedState(ArrayList<FileInfo> inCollection)
    {
        Collections.sort(inCollection, new Comparator<FileInfo>()
        {
            @Override
            public int compare(FileInfo left, FileInfo right)
            {
                return right.mState.compareTo(left.mState);
            }
        });

        return inCollection;
    }

    /**
     * Returns the checksum as lowercase hex. Files under 10 MiB are hashed whole. Larger ones are
     * hashed in a piece count set by size tier: for example, 25,000,000 bytes is at least 20 MiB
     * and under 60 MiB, so it uses 6 pieces. Files of 600 MiB or more are rejected with an
     * IOException.
     */
    public static String getHash(Path inFilePath) throws Exception
    {
        File f = new File(inFilePath.toString());

        if(f.length() < 10 * 1024 * 1024)
            return Hex.encodeHexString(calculateHash(inFilePath));
        else if(f.length() < 20 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 2));
        else if(f.length() < 60 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 6));
        else if(f.length() < 100 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 10));
        else if(f.length() < 200 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 20));
        else if(f.length() < 300 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 30));
        else if(f.length() < 400 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 40));
        else if(f.length() < 500 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 50));
        else if(f.length() < 600 * 1024 * 1024)
            return Hex.encodeHexString(calculateBigFileHash(inFilePath, 60));
        else
            throw new IOException("Can't calculate checksum of the file <" + inFilePath.toString() + "> file too large! file size is: " + f.length());
    }

    /**
     * Reads the file as inParts pieces of length/inParts bytes, followed by any leftover bytes,
     * and feeds them all into one MD5 digest. For 25,000,000 bytes and 6 pieces, each piece is
     * 4,166,666 bytes and 4 bytes remain. The buffer is sized from the file length, so fewer
     * pieces mean larger buffers.
     */
    private static byte[] calculateBigFileHash(Path inFilePath, int inParts) throws Exception
    {
        File f = new File(inFilePath.toString());

        if(f.length() > 0)
        {
            FileInputStream dis = null;
            try
            {
                // A part count above the length would give a piece size of zero.
                if(inParts > f.length())
                    throw new IOException("Parts can't be more than file length");

                MessageDigest md = MessageDigest.getInstance("MD5");
                int part = (int)f.length() / inParts;
                int remained = (int)f.length() - part * inParts;

                byte[] buffer = new byte[part];
                dis = new FileInputStream(f);

                for(int i = 0; i < inParts; ++i)
                {
                    if(dis.read(buffer) != -1)
                        md.update(buffer);
                    else
                        throw new IOException("Internal logic error.");
                }

                if(remained != 0)
                {
                    byte[] remainedBuffer = new byte[remained];

                    if(dis.read(remainedBuffer) != -1)
                        md.update(remainedBuffer);
                    else
                        throw new IOException("Internal logic error.");
                }

                return md.digest();
            }
            catch (NoSuchAlgorithmException excep)
            {
                // The missing-algorithm failure is printed here and then turned into an
                // IOException, so callers see a single exception type.
                excep.printStackTrace();
                throw new IOException("Hash algorithm could not be found.");
            }
            finally
            {
                if (dis != null)
                    dis.close();
            }
        }

        // An empty file gives the single byte 0, which getHash encodes as "00".
        byte[] buffer = new byte[1];
        buffer[0] = 0;
        return buffer;
    }

    /**
     * Hashes the whole file content at once. Like the piecewise version, an empty file yields the
     * single byte 0.
     */
    private static byte[] calculateHash(Path inFilePath) throws Exception
    {
        byte[] content = Files.readAllBytes(inFilePath);

        if(content.length > 0)
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(content);
        }


        byte[] buffer = new byte[1];
        buffer[0] = 0;
        return buffer;
    }

    /**
     * Deletes inPath, which may be a file or an empty directory, then repeats on each parent in
     * turn. The climb stops at a null parent, at the first directory that is not empty, or at a
     * directory whose path ends with the base path's last name element. A path that does not exist
     * is skipped, but its parents are still tried.
     */
    public static void removeFileAndParentsIfEmpty(Path inPath, Path inBasePath) throws IOException {

        // This check runs only when assertions are enabled with -ea.
        assert Files.isDirectory(inBasePath);

        if(inPath == null)
            return;

        if (Files.isDirectory(inPath)) {
            try {
                // The match is on the last name element only, so any ancestor that shares the base
                // directory's name also stops the climb.
                if(inPath.endsWith(inBasePath.getFileName())) return;

                Files.delete(inPath);
            } catch (DirectoryNotEmptyException inEx) {
                // A directory that still has entries ends the climb quietly, without an error.
                return;
            }
        } else {
            Files.deleteIfExists(inPath);
        }

        removeFileAndParentsIfEmpty(inPath.getParent(), inBasePath);
    }

    /**
     * File.createNewFile returns false when the file already exists; the result is ignored here,
     * so an existing file is left untouched.
     */
    public static void createFileIfNotExist(Path inFilePath) throws IOException
    {
        new File(inFilePath.toString()).createNewFile();
    }

    public static void createDirIfNotExist(Path inFilePath) throws IOException
    {
        // mkdir creates only the last directory, so it makes nothing if the parent is missing. Use
        // createDirsIfNotExist to build the whole chain.
        new File(inFilePath.toString()).mkdir();
    }

    public static void createDirsIfNotExist(Path inFilePath) throws IOException
    {
        new File(inFilePath.toString()).mkdirs();
    }

    /**
     * Creates the file or truncates it to zero length, then writes the string as UTF-8.
     */
    public static void saveStringToFile(Path inFilePath, String res) throws IOException
    {
        PrintWriter writer = new PrintWriter(new File(inFilePath.toString()), "UTF-8");
        writer.write(res);
        writer.close();
    }

    public static String loadStringFromFile(Path inFilePath) throws IOException
    {
        byte[] bytes = Files.readAllBytes(inFilePath);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Fails with FileNotFoundException for a missing path. Otherwise it deletes depth-first and
     * returns false if any entry could not be removed.
     */
    public static boolean deleteRecursive(Path inPath) throws FileNotFoundException {
        File file = new File(inPath.toString());
        if (!file.exists()) {
          throw new FileNotFoundException(file.getAbsolutePath());
        }

        return deleteRecursive(file);
    }

  public static boolean delete(Path inPath) {
      File file = new File(inPath.toString());
      return file.delete();
  }

  private static boolean deleteRecursive(File inFile) {
        boolean ret = true;

        if (inFile.isDirectory()) {
            for (File f : inFile.listFiles())
                ret = deleteRecursive(f) && ret;
        }

        // A directory is only deleted if all its children were removed.
        return ret && inFile.delete();
    }

    /**
     * Returns the absolute path of the directory that holds the class's code source. When the code
     * source has no location, the code parses the class's resource URL path instead. For example,
     * "file:/opt/app/a.jar!/com/x/C.class" gives "/opt/app/a.jar", and URL escapes such as %20 are
     * then decoded.
     */
    public static String getJarContainingDir(Class inClass) throws Exception
    {
        ProtectionDomain pd = inClass.getProtectionDomain();
        CodeSource cs = pd.getCodeSource();
        File jarFile;

        if(cs.getLocation() != null)
        {
            jarFile = new File(cs.getLocation().toURI());
        }
        else
        {
            String path = inClass.getResource(inClass.getSimpleName() + ".class").getPath();
            String jarFilePath = path.substring(path.indexOf(":") + 1, path.indexOf("!"));
            jarFilePath = URLDecoder.decode(jarFilePath, "UTF-8");
            jarFile = new File(jarFilePath);
        }

      return jarFile.getParentFile().getAbsolutePath();
    }

  /**
   * Returns the code source location as a path, with no fallback when the location is missing.
   */
  public static Path getJarFilePath(Class inClass) throws Exception
  {
    return Paths.get(inClass.getProtectionDomain().getCodeSource().getLocation().toURI());
  }
}
