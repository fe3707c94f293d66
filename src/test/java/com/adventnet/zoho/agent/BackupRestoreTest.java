/*
 * Tests backup, restore and the store lock against a single store. The tests run in their declared
 * order because each one starts from the index the previous one left and reuses the backup taken
 * in the first. Setup writes an app resources file that enables the DB lock, indexes two documents
 * and waits until both are searchable; teardown deletes that file. Indexing is asynchronous, so
 * every check of the index after a change polls with waitFor.
 */
package com.adventnet.zoho.agent;

import static com.adventnet.zoho.agent.TestSupport.all;
import static com.adventnet.zoho.agent.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.zoho.search.util.RedisLock;
import com.adventnet.zoho.search.util.SearchGridUtil;
import com.adventnet.zoho.search.util.ServerUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackupRestoreTest {

    private static final String STORE = "backup_store";
    /**
     * Resolved from the same server home that the agent reads, so the agent sees the file written
     * here.
     */
    private static final File APP_RESOURCES = new File(ServerUtil.getServerHomeURL(), "conf/app_resources.properties");

    /**
     * Static, so one folder is shared by all three tests; the third test restores with a wrong
     * password from the backup the first one wrote.
     */
    @TempDir
    static Path backupFolder;

    @BeforeAll
    static void enableDBLockAndIndex() throws Exception {
        APP_RESOURCES.getParentFile().mkdirs();
        Files.writeString(APP_RESOURCES.toPath(), "DB_LOCK_ENABLED=true\n");
        OPIndexAgentAPI.indexForFullChange(STORE, "1", "1", new JSONObject().put("title", "first"));
        OPIndexAgentAPI.indexForFullChange(STORE, "2", "1", new JSONObject().put("title", "second"));
        waitFor(() -> all(STORE).equals(Set.of("1", "2")));
    }

    @AfterAll
    static void disableDBLock() {
        APP_RESOURCES.delete();
    }

    @Test
    @Order(1)
    void restoreBringsBackWhatTheBackupHeld() throws Exception {
        assertTrue(MEOPBackUpAndRestoreAgentAPI.backup(STORE, backupFolder.toString(), "s3cret"));

        OPIndexAgentAPI.indexForFullChange(STORE, "3", "1", new JSONObject().put("title", "third"));
        OPIndexAgentAPI.indexForDeleteChange(STORE, "1", "1");
        // After the backup, adding 3 and deleting 1 turns {1, 2} into {2, 3}.
        waitFor(() -> all(STORE).equals(Set.of("2", "3")));

        assertTrue(MEOPBackUpAndRestoreAgentAPI.restore(STORE, backupFolder.toString(), "s3cret"));
        // Checked with no wait: when restore returns, the index already holds exactly the
        // backed-up {1, 2}, and document 3 is gone.
        assertEquals(Set.of("1", "2"), all(STORE));
        OPIndexAgentAPI.indexForFullChange(STORE, "4", "1", new JSONObject().put("title", "fourth"));
        // A change made after the restore is still picked up, giving {1, 2, 4}.
        waitFor(() -> all(STORE).equals(Set.of("1", "2", "4")));
    }

    @Test
    @Order(2)
    void theStoreLockHoldsBackChangesAndOtherLockers() throws Exception {
        assertTrue(OPLockUtil.lockAccount(STORE));
        try {
            // While the store lock is held, the change-processing flag reads "false", change 5
            // stays unindexed and a backup throws.
            assertEquals("false", SearchGridUtil.getConfValue("ziasearch-process-changes", null));
            OPIndexAgentAPI.indexForFullChange(STORE, "5", "1", new JSONObject().put("title", "fifth"));
            Thread.sleep(1000);
            assertFalse(all(STORE).contains("5"));
            assertEquals("Backup failed for index directory due to lock not obtained",
                    assertThrows(Exception.class, () -> MEOPBackUpAndRestoreAgentAPI.backup(STORE, backupFolder.toString(), "s3cret")).getMessage());
        } finally {
            // Released in finally so that a failed assertion does not leave later tests locked
            // out.
            OPLockUtil.unLockAccount(STORE);
        }
        // Unlocking sets the flag back to "true", and the held change 5 then reaches the index.
        assertEquals("true", SearchGridUtil.getConfValue("ziasearch-process-changes", null));
        waitFor(() -> all(STORE).contains("5"));
    }

    @Test
    @Order(3)
    void backupAndRestoreErrorPaths() throws Exception {
        // A target folder that does not exist makes backup return false rather than throw.
        assertFalse(MEOPBackUpAndRestoreAgentAPI.backup(STORE, backupFolder.resolve("absent").toString(), "s3cret"));
        assertEquals("Backup failed for index directory due to no record in the index",
                assertThrows(Exception.class, () -> MEOPBackUpAndRestoreAgentAPI.backup("backup_empty", backupFolder.toString(), "s3cret")).getMessage());
        Files.createDirectories(backupFolder.resolve("empty"));
        // A failed restore from an empty folder leaves the index as it was, {1, 2, 4, 5}.
        assertEquals("Failed to restore the index directory",
                assertThrows(Exception.class, () -> MEOPBackUpAndRestoreAgentAPI.restore(STORE, backupFolder.resolve("empty").toString(), "s3cret")).getMessage());
        assertEquals(Set.of("1", "2", "4", "5"), all(STORE));
        assertThrows(Exception.class, () -> MEOPBackUpAndRestoreAgentAPI.restore(STORE, backupFolder.toString(), "wrong"));
        // Taking the store's key in the lock table that the agent uses makes its restore throw;
        // the key is removed in finally.
        assertTrue(RedisLock.insertLock("indexoperation_lock_table", "backup_empty", "held elsewhere"));
        try {
            assertThrows(Exception.class, () -> MEOPBackUpAndRestoreAgentAPI.restore("backup_empty", backupFolder.toString(), "s3cret"));
        } finally {
            RedisLock.removeLock("indexoperation_lock_table", new String[]{"backup_empty"});
        }
    }
}
