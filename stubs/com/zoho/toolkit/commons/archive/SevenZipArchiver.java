/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the 7z executable found in the archiver base folder, else 7z from the PATH. A run that
 * exits non-zero throws an IOException carrying 7z's output.
 */
public final class SevenZipArchiver {

    private final Path baseDir;

    SevenZipArchiver(Path baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Archives the base directory itself (entries read e.g. LuceneIndex/...), in place of an
     * earlier archive of the same name.
     */
    public void compress(SevenZipCompress compress) throws Exception {
        Path source = compress.baseDirectory().toAbsolutePath().normalize();
        Path archive = compress.archiveFile().toAbsolutePath();
        Files.deleteIfExists(archive);
        List<String> command = new ArrayList<>(List.of(executable(), "a", "-t7z", "-y", "-bd", compress.level().option()));
        if (!compress.password().isEmpty()) {
            // 7z's "a" reads a password from the console when given an empty -p, so leave it out.
            command.add("-p" + compress.password());
        }
        if (compress.encryptHeader()) {
            command.add("-mhe=on");
        }
        command.add("--");
        command.add(archive.toString());
        command.add(source.getFileName().toString());
        run(command, source.getParent().toFile());
    }

    public void extract(SevenZipExtract extract) throws Exception {
        // Always pass -p: on extraction an empty -p means "no password" and 7z never prompts.
        List<String> command = new ArrayList<>(List.of(executable(), "x", "-y", "-bd",
                "-o" + extract.destination().toAbsolutePath(), "-p" + extract.password()));
        if (extract.halfOfAvailableThreads()) {
            command.add("-mmt=" + Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
        }
        command.add("--");
        command.add(extract.archiveFile().toAbsolutePath().toString());
        run(command, null);
    }

    private String executable() {
        Path candidate = baseDir.resolve("7z");
        return Files.isExecutable(candidate) ? candidate.toAbsolutePath().toString() : "7z";
    }

    private static void run(List<String> command, File workingDir) throws Exception {
        Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes());
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("7z exited with code " + exitCode + "\n" + output.trim());
        }
    }
}
