/*
 * Stores re-index batches as JSON files in one folder per service and store under the server home,
 * and lists and reads them back. writeChangesInDFS wraps the module id, change type and changes
 * into one object, writes it to a .tmp file and then renames it to .json in a single atomic move.
 * getBatchFiles lists only .json names, so a batch is never listed while it is still being
 * written, and readBatch parses one listed file. All three methods share the folder layout built
 * by getStoreFolder.
 */
package com.adventnet.zoho.search.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Re-index batches as files in a folder under the server home, which stands in for the
 * distributed file system. Each file is one batch: {"MODULE_ID":..,"CHANGE_TYPE":..,"CHANGES":[..]}.
 */
public class DFSUtil {

    public static void writeChangesInDFS(String serviceName, String storeName, String moduleId, JSONArray changes, String changeType) throws Exception {
        File folder = getStoreFolder(serviceName, storeName);
        // createDirectories does nothing when the folder already exists, so the first batch of a
        // store creates its folder and later ones reuse it.
        Files.createDirectories(folder.toPath());
        JSONObject batch = new JSONObject();
        batch.put("MODULE_ID", moduleId);
        batch.put("CHANGE_TYPE", changeType);
        batch.put("CHANGES", changes);
        // Current millis plus a random UUID keeps two batches written in the same millisecond from
        // overwriting each other.
        String name = System.currentTimeMillis() + "_" + UUID.randomUUID();
        File temp = new File(folder, name + ".tmp");
        Files.write(temp.toPath(), batch.toString().getBytes(StandardCharsets.UTF_8));
        // If the file system cannot move atomically, the move throws and the .tmp file is left
        // behind, where getBatchFiles never lists it.
        Files.move(temp.toPath(), new File(folder, name + ".json").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The batch files of a store, whole ones only.
     */
    static List<File> getBatchFiles(String serviceName, String storeName) {
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder is absent or unreadable.
        File[] listed = getStoreFolder(serviceName, storeName).listFiles((dir, name) -> name.endsWith(".json"));
        if (listed != null) {
            files.addAll(List.of(listed));
        }
        return files;
    }

    static JSONObject readBatch(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static File getStoreFolder(String serviceName, String storeName) {
        // For service "svc" and store "st" this resolves to <server home>/dfs/svc/st.
        return new File(ServerUtil.getServerHomeURL(), "dfs" + File.separator + serviceName + File.separator + storeName);
    }
}
