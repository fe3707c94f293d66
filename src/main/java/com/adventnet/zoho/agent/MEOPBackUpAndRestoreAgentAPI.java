package com.adventnet.zoho.agent;

import com.adventnet.zoho.search.fs.op.LocalFSUtil;
import com.adventnet.zoho.search.fs.op.ZSFile;
import com.adventnet.zoho.search.util.ServerUtil;
import com.zoho.toolkit.commons.archive.BaseDirInclusion;
import com.zoho.toolkit.commons.archive.SevenZip;
import com.zoho.toolkit.commons.archive.SevenZipArchiver;
import com.zoho.toolkit.commons.archive.SevenZipCompress;
import com.zoho.toolkit.commons.archive.SevenZipExtract;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class MEOPBackUpAndRestoreAgentAPI {

    private static final Logger LOGGER = Logger.getLogger(MEOPBackUpAndRestoreAgentAPI.class.getName());
    private static final String INDEX_FILE_NAME = "LuceneIndex";

    /**
     * Take a backup of index files which are archived and stored in the
     * specified folder.
     */
    public static boolean backup(String storeName, String backupFilePath, String password) throws Exception {
        String serverHome = ServerUtil.getServerHomeURL();
        File backupFile = new File(backupFilePath);
        if (!backupFile.exists() || !backupFile.isDirectory()) {
            LOGGER.log(Level.SEVERE, "Given backup path doesn't exist or not a directory");
            return false;
        }
        String indexFilePath = serverHome + File.separator + INDEX_FILE_NAME;
        File indexFile = new File(indexFilePath);
        if (!indexFile.exists()) {
            LOGGER.log(Level.SEVERE, "Index folder not present in the path {0}", new Object[]{indexFilePath});
            return false;
        }
        boolean lock = false;
        try {
            // The store lock is held for the whole archive step so indexing does not run while
            // files are copied. The finally block releases it only if it was actually acquired.
            lock = OPLockUtil.lockAccount(storeName);
            if (!lock) {
                throw new Exception("Backup failed for index directory due to lock not obtained");
            }
            // Backup should be taken only there is data in the index
            OPSearchInputQueryObject opSearchInputQueryObject = new OPSearchInputQueryObject("*:*");
            opSearchInputQueryObject.setValidationDisabled(true);
            // "*:*" matches every document and no result is validated away, so a result count of
            // zero means the index is empty and the backup is refused.
            OPSearchResults opSearchResults = OPSearchAgentAPI.search(storeName, opSearchInputQueryObject);
            if (opSearchResults.getNoOfResults() <= 0) {
                throw new Exception("Backup failed for index directory due to no record in the index");
            }
            String zipFilePath = backupFilePath + File.separator + INDEX_FILE_NAME + ".7z";
            zipFolder(indexFilePath, zipFilePath, password);
            LOGGER.log(Level.INFO, "Backup successful for index directory");
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during backup the index folder", e);
            throw e;
        } finally {
            if (lock) {
                OPLockUtil.unLockAccount(storeName);
            }
        }
    }

    /**
     * Restore the index files back from the given folder.
     */
    public static boolean restore(String storeName, String backupFilePath, String password) throws Exception {
        String serverHome = ServerUtil.getServerHomeURL();
        String indexFilePath = serverHome + File.separator + INDEX_FILE_NAME;
        File indexFile = new File(indexFilePath);
        boolean lock = false;
        Set<String> pathToRemoveFromNewSearcherList = new HashSet<>();
        try {
            lock = OPLockUtil.lockAccount(storeName);
            if (!lock) {
                throw new Exception("Restore failed for index directory due to lock not obtained");
            }
            File zipFile = new File(backupFilePath + File.separator + INDEX_FILE_NAME + ".7z");
            /**
             * Step 01: Delete the existing index files (if present), only when there is an archive to restore
             */
            if (indexFile.exists() && zipFile.exists()) {
                File baseFile = new ZSFile(indexFilePath);
                if (baseFile.exists()) {
                    File[] clientTypeFiles = baseFile.listFiles();
                    for (File clientTypeFile : clientTypeFiles) {
                        if (!clientTypeFile.isHidden()) {
                            // Every non-hidden entry under the index folder must be named by an
                            // integer client type. Any other name throws NumberFormatException and
                            // aborts the restore.
                            int clientType = Integer.parseInt(clientTypeFile.getName());
                            String clientTypePath = clientTypeFile.getCanonicalPath();
                            // Walks the whole subtree and selects only directories whose name
                            // starts with "blk_", at any depth.
                            try (Stream<Path> blocks = Files.walk(Paths.get(clientTypePath))) {
                                blocks.filter(directory -> Files.isDirectory(directory)).
                                        filter(path -> path.getFileName().toString().startsWith("blk_")).forEach(path -> {
                                    try {
                                        String canonicalPath = new ZSFile(path.toAbsolutePath().toString()).getCanonicalPath();
                                        boolean isSuccess = LocalFSUtil.doOperation(new Object[]{canonicalPath}, canonicalPath, clientType, LocalFSUtil.FSOperation.DELETE, false);
                                        if (isSuccess) {
                                            // Only paths whose delete reported success are recorded
                                            // for removal from the searcher list.
                                            pathToRemoveFromNewSearcherList.add(canonicalPath);
                                        }

                                    } catch (Exception ex) {
                                        // The lambda cannot throw checked exceptions, so they are
                                        // wrapped. This stops the walk, and the outer catch logs it
                                        // and rethrows.
                                        throw new RuntimeException(ex);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            /**
             * Step 02: Extract the archive from the given backup path to the
             * location where the index files are stored
             */
            if (zipFile.exists()) {
                // Extracts into server home, not the index folder, because the archive contains
                // the LuceneIndex folder itself (see BaseDirInclusion.ENTIRE in zipFolder).
                unzip(backupFilePath + File.separator + INDEX_FILE_NAME + ".7z", serverHome, password);
                LOGGER.log(Level.INFO, "Restore successful for index directory");
                return true;
            } else {
                throw new Exception("Failed to restore the index directory");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during restore the index folder", e);
            throw e;
        } finally {
            if (lock) {
                OPLockUtil.unLockAccount(storeName);
            }
            /**
             * Removing the deleted block paths from the NewSearcher List.
             */
            LocalFSUtil.removePathInNewSearcherList(pathToRemoveFromNewSearcherList);
        }
    }

    /**
     * Extracts the blocks from a .7z file archive to destination directory
     *
     * @param zipFilePath the path to .7z file archive
     * @param destDir the destination directory
     * @param password password for zip file
     */
    private static void unzip(String zipFilePath, String destDir, String password) throws Exception {
        // The 7z tool is loaded from <server home>/tools/archiver.
        SevenZipArchiver archiver = SevenZip.archiverBaseDir(getArchivePath());
        SevenZipExtract extractSevenZip = SevenZip.extractBuilder()
                .archiveFile(Paths.get(zipFilePath))
                .destination(Paths.get(destDir))
                .password(password)
                .useHalfOfAvailableThreads()
                .build();
        archiver.extract(extractSevenZip);
    }

    /**
     * zip the index files and archive them to the destination directory
     *
     * @param sourceFolderPath the local folder path where index files are
     * stored
     * @param zipFilePath is the destination archive file path
     * @param password password for zip file
     */
    private static void zipFolder(String sourceFolderPath, String zipFilePath, String password) throws Exception {
        SevenZipArchiver archiver = SevenZip.archiverBaseDir(getArchivePath());
        SevenZipCompress compressSevenZip = SevenZip.compressBuilder()
                .archiveFile(Paths.get(zipFilePath))
                .baseDirectory(Paths.get(sourceFolderPath))
                .baseDirInclusion(BaseDirInclusion.ENTIRE)
                .level(SevenZipCompress.Level.Fast)
                .encryptHeader(true)
                .validateExtension(false)
                .password(password)
                .build();
        archiver.compress(compressSevenZip);
    }

    /**
     * Get Path for tools/archiver
     */
    private static Path getArchivePath() throws Exception {
        String rootDir = ServerUtil.getServerHomeURL();
        return new File(rootDir + File.separator + "tools" + File.separator + "archiver").toPath();
    }
}
