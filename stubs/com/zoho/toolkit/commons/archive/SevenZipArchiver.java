/*
 * Stand-in for the archive toolkit (com.zoho.toolkit.commons.archive), which is not available
 * outside the product. It hands on to the 7z program (Debian's p7zip-full).
 */
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the 7z executable found in the archiver base folder (7z, then 7za), else 7z from the PATH.
 * A run that exits non-zero throws an IOException carrying 7z's output.
 */
public final class SevenZipArchiver {

    private static final Logger LOGGER = Logger.getLogger(SevenZipArchiver.class.getName());

    private final Path baseDir;

    SevenZipArchiver(Path baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Archives the base directory itself (entries read e.g. LuceneIndex/...). The archive is written
     * next to the target under a temporary name and then replaces any existing archive, so a failed
     * run leaves an earlier archive untouched and a new one never mixes with old content.
     */
    public void compress(SevenZipCompress compress) throws IOException {
        Path source = compress.baseDirectory().toAbsolutePath().normalize();
        if (!Files.isDirectory(source)) {
            throw new IOException("Base directory does not exist or is not a directory: " + source);
        }
        Path parent = source.getParent();
        if (parent == null) {
            throw new IOException("Base directory has no parent folder to archive it from: " + source);
        }
        Path archive = compress.archiveFile().toAbsolutePath().normalize();
        Path temp = Files.createTempFile(archive.getParent(), archive.getFileName() + ".", ".tmp.7z");
        Files.delete(temp); // 7z must create the archive itself

        List<String> command = new ArrayList<>();
        command.add(executable());
        command.add("a");
        command.add("-t7z");
        command.add("-y");
        command.add("-bd");
        if (!compress.password().isEmpty()) {
            // 7z's "a" reads a password from the console when given an empty -p, so leave it out.
            command.add("-p" + compress.password());
        }
        if (compress.encryptHeader()) {
            command.add("-mhe=on");
        }
        if (compress.level() != null) {
            command.add(compress.level().option());
        }
        command.add("--");
        command.add(temp.toString());
        command.add(source.getFileName().toString());
        try {
            run(command, parent.toFile());
            try {
                Files.move(temp, archive, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, archive, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    public void extract(SevenZipExtract extract) throws IOException {
        Path archive = extract.archiveFile().toAbsolutePath().normalize();
        if (!Files.isRegularFile(archive)) {
            throw new IOException("Archive file does not exist: " + archive);
        }
        List<String> command = new ArrayList<>();
        command.add(executable());
        command.add("x");
        command.add("-y");
        command.add("-bd");
        command.add("-o" + extract.destination().toAbsolutePath().normalize());
        // Always pass -p: on extraction an empty -p means "no password" and 7z never prompts.
        command.add("-p" + extract.password());
        if (extract.halfOfAvailableThreads()) {
            command.add("-mmt=" + Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
        }
        command.add("--");
        command.add(archive.toString());
        run(command, null);
    }

    private String executable() {
        if (baseDir != null) {
            for (String name : new String[]{"7z", "7za"}) {
                Path candidate = baseDir.resolve(name);
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    return candidate.toAbsolutePath().toString();
                }
            }
        }
        return "7z";
    }

    private static void run(List<String> command, File workingDir) throws IOException {
        String shown = masked(command);
        LOGGER.log(Level.FINE, "Running {0}", shown);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        Process process = builder.start();
        process.getOutputStream().close();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), Charset.defaultCharset());
        }
        int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + shown, e);
        }
        if (exitCode != 0) {
            throw new IOException("7z exited with code " + exitCode + " for " + shown + "\n" + output.trim());
        }
    }

    private static String masked(List<String> command) {
        List<String> shown = new ArrayList<>(command.size());
        for (String arg : command) {
            shown.add(arg.startsWith("-p") && arg.length() > 2 ? "-p***" : arg);
        }
        return String.join(" ", shown);
    }
}
