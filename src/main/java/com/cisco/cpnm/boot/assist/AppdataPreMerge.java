/*
 * Unpacks a zip named after a package directory into the directory given by the ROOTDIR system
 * property, then merges a properties file of the same base name into startup/startup.properties
 * under that root. execute runs the extraction first and the merge only if extraction returned
 * true, because the || short-circuits; either step returning false makes execute exit the JVM with
 * status 1. Both steps treat a missing input file as nothing to do and report success. rootDirPath
 * is read once per instance and both steps resolve their targets against it.
 */
package com.cisco.cpnm.boot.assist;

import com.cisco.cpnm.boot.internal.InstallAssistant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppdataPreMerge extends InstallAssistant {
    private String rootDirPath = System.getProperty("ROOTDIR");

    public static void main(String[] args) {
        // The first argument is the package directory, and progress goes to standard output.
        new AppdataPreMerge().execute(new File(args[0]), System.out);
    }

    public void execute(File sourcePackageDir, PrintStream pStream) {
        pStream.println("In AppdataPreMerge.execute method for sourcePackageDir = " + sourcePackageDir.getAbsolutePath() );
        if (!installAppdataFiles(sourcePackageDir, pStream) ||
            !updateStartupProperties(sourcePackageDir, pStream)) {
            pStream.println("AppdataPreMerge.execute failed");
            System.exit(1);
        }
    }

    private boolean installAppdataFiles(File sourcePackageDir, PrintStream pStream) {
        // For a package directory /pkg/appdata the archive looked for is /pkg/appdata/appdata.zip.
        File appdataFile = new File(sourcePackageDir.getAbsolutePath() + System.getProperty("file.separator") + sourcePackageDir.getName() + ".zip");
        if (!appdataFile.exists()) {
            pStream.println(appdataFile.getAbsolutePath() + ": does not exist" + " , No action required ");
            return true;
        }
        ZipFile zFile = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            zFile = new ZipFile(appdataFile);
            Enumeration zFileEntries = zFile.entries();
            String absolutePathPrefix =  rootDirPath + System.getProperty("file.separator");
            File rootDir = new File(absolutePathPrefix);
            while (zFileEntries.hasMoreElements()) {
                ZipEntry zFileEntry = (ZipEntry) zFileEntries.nextElement();
                File currentEntryFile = new File(absolutePathPrefix + zFileEntry.getName());
                // An entry such as ../etc/x that resolves outside the root stops the whole
                // extraction with false, and files already written by earlier entries stay in
                // place.
                if (!isWithinDirectory(rootDir, currentEntryFile)) {
                    pStream.println(zFileEntry.getName() + ": entry is outside of " + rootDir.getAbsolutePath());
                    return false;
                }
                // Directory entries that already exist are skipped, and the mkdirs result is not
                // checked.
                if (zFileEntry.isDirectory()) {
                    if (currentEntryFile.exists()) {
                        continue;
                    } else {
                        currentEntryFile.mkdirs();
                    }
                } else {
                    // An existing file is deleted so the entry replaces it, and the recheck below
                    // turns a failed delete into a false result.
                    if (currentEntryFile.exists()) {
                        currentEntryFile.delete();
                    }
                    if (!currentEntryFile.exists()) {
                        pStream.println("Writing file " + currentEntryFile.getAbsolutePath());
                        bis = new BufferedInputStream(zFile.getInputStream(zFileEntry));
                        // Parents are created here because an archive may list a file without
                        // listing its directory first.
                        currentEntryFile.getParentFile().mkdirs();
                        bos = new BufferedOutputStream(new FileOutputStream(currentEntryFile));
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;

                        while ((bytesRead = bis.read(buffer)) != -1)
                            bos.write(buffer, 0, bytesRead);

                        // Each entry's streams are closed before the next entry opens new ones, so
                        // every written file is flushed and complete; a close failure ends
                        // extraction with false.
                        try {
                            if (bos != null)
                                bos.close();
                            if (bis != null)
                                bis.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    } else {
                        pStream.println(currentEntryFile.getAbsolutePath() + ": Could not be deleted");
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (zFile != null)
                    zFile.close();
                if (bos != null)
                    bos.close();
                if (bis != null)
                    bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. The separator is
     * appended so that /opt/x2/f is not taken as inside /opt/x, while a path equal to the
     * directory itself counts as inside.
     */
    private static boolean isWithinDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.equals(dirPath) || filePath.startsWith(dirPrefix);
    }

    private boolean updateStartupProperties(File sourcePackageDir, PrintStream pStream) {
        // For /pkg/appdata the properties file looked for is /pkg/appdata/appdata.properties.
        File newPropertiesFile = new File(sourcePackageDir.getAbsolutePath() + System.getProperty("file.separator") + sourcePackageDir.getName() + ".properties");
        if (!newPropertiesFile.exists()) {
            pStream.println(newPropertiesFile.getAbsolutePath() + ": does not exist" + " , No action required ");
            return true;
        }
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            File startupDir = new File(rootDirPath+ System.getProperty("file.separator")+ "startup");
            // A missing startup directory counts as success, but a missing startup.properties
            // inside an existing directory makes the FileInputStream throw and the method return
            // false.
            if (!startupDir.exists()) {
                pStream.println(startupDir.getAbsolutePath() + ": does not exist" + " , No action required ");
                return true;
            }
            File startFile = new File(startupDir, "startup.properties");

            Properties updatedStartupProperties = new Properties();
            fis = new FileInputStream(startFile);
            updatedStartupProperties.load(fis);
            fis.close();

            Properties newProperties = new Properties();
            fis = new FileInputStream(newPropertiesFile);
            newProperties.load(fis);
            fis.close();
            // Keys from the package file overwrite keys of the same name, and all other startup
            // keys are kept; with startup a=1,b=2 and package b=3,c=4 the result is a=1,b=3,c=4.
            Iterator iter = newProperties.keySet().iterator();
            while(iter.hasNext()){
                String key = iter.next().toString();
                String value = newProperties.getProperty(key);
                updatedStartupProperties.setProperty(key, value);
                pStream.println("Adding property: " + key + "=" + value);
            }
            // store rewrites the whole file in the Properties iteration order, so comments and key
            // order of the old startup.properties are not kept, and it writes this header plus a
            // timestamp comment line.
            fos = new FileOutputStream(startFile);
            updatedStartupProperties.store(fos, "Updated by boot code / DO NOT HAND EDIT!");
            fos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            pStream.println(ex.getMessage());
            return false;
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
