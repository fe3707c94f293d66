package com.adventnet.zoho.search.fs.op;

import com.adventnet.zoho.search.util.ServerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.store.FSDirectory;

/**
 * The index blocks on the local disk, and the searchers that the search side holds open on them
 * (the new searcher list), by canonical block path.
 */
public class LocalFSUtil {

    private static final Logger LOGGER = Logger.getLogger(LocalFSUtil.class.getName());
    /**
     * The client type folder under LuceneIndex that this service writes.
     */
    public static final int CLIENT_TYPE = 1;
    private static final Map<String, SearcherManager> NEW_SEARCHER_LIST = new ConcurrentHashMap<>();

    public enum FSOperation {
        DELETE
    }

    /**
     * The block that holds a store's index: <server home>/LuceneIndex/<client type>/<store>/blk_0.
     */
    public static File getBlockPath(String storeName) {
        return new ZSFile(ServerUtil.getServerHomeURL() + File.separator + "LuceneIndex" + File.separator + CLIENT_TYPE + File.separator + storeName + File.separator + "blk_0");
    }

    /**
     * DELETE removes the folder at path with all it holds, and says whether it did.
     */
    public static boolean doOperation(Object[] args, String path, int clientType, FSOperation operation, boolean isRemote) throws IOException {
        File folder = new ZSFile(path);
        if (operation != FSOperation.DELETE || !folder.exists()) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        return !folder.exists();
    }

    /**
     * The searcher manager of a block, opened on first use; null while the block holds no index.
     */
    public static synchronized SearcherManager getSearcherManager(File blockPath) throws IOException {
        String key = blockPath.getCanonicalPath();
        SearcherManager manager = NEW_SEARCHER_LIST.get(key);
        if (manager == null) {
            FSDirectory directory = FSDirectory.open(blockPath.toPath());
            if (!DirectoryReader.indexExists(directory)) {
                directory.close();
                return null;
            }
            manager = new SearcherManager(directory, null);
            NEW_SEARCHER_LIST.put(key, manager);
        }
        return manager;
    }

    /**
     * Drops what the search side holds open for these block paths, so that the next search opens
     * what is there now.
     */
    public static synchronized void removePathInNewSearcherList(Set<String> paths) {
        for (String path : paths) {
            try {
                SearcherManager manager = NEW_SEARCHER_LIST.remove(new File(path).getCanonicalPath());
                if (manager != null) {
                    manager.close();
                }
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to close the searcher of " + path, ex);
            }
        }
    }
}
