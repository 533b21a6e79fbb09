package com.bbn.roger.osppre.plugin.webmap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unzips archives to disk and deletes directory trees.
 */
public class UnzipUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnzipUtils.class);

    /**
     * Writes every entry of the zip under the destination directory, creating directories as
     * needed and replacing files that are there. An entry whose path leads outside the
     * destination is refused with an IOException.
     */
    public static void unzip(InputStream zipStream, String destDir) throws IOException {
        Path dest = new File(destDir).getCanonicalFile().toPath();
        try (ZipInputStream zip = new ZipInputStream(zipStream)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = dest.resolve(entry.getName()).normalize();
                if (!target.startsWith(dest)) {
                    throw new IOException("Zip entry " + entry.getName() + " is outside of " + destDir);
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Deletes the directory with everything in it; failures are logged.
     */
    public static void deleteDirectory(String directory) {
        Path root = new File(directory).toPath();
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            LOGGER.error("Unable to delete {}", directory, e);
        }
    }
}
