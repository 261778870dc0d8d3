/*
 * Unpacks every AAR in the main and test copy folders. Each main AAR gives its classes.jar
 * contents to the main class output and its res/ tree to a folder of its own, which is added as
 * one more -S to a single aapt package call. Test-only AARs give their classes to the test output.
 * The aapt folder is wiped first, so the R sources and the resource package are rebuilt on each
 * run. Once aapt succeeds, two generated R.java files are removed so the committed ones are
 * compiled instead.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step, run by Maven in source-file mode: puts the classes of the AARs that
 * maven-dependency-plugin copied into target/aar/{main,test} on the class paths
 * (target/classes, target/test-classes), then links the app's and the libraries'
 * resources with Debian's aapt into target/aapt/resources.ap_ and the libraries' R classes.
 */
public class AarResources {
    /**
     * Passed with -I, so android: attributes and framework resources resolve without being
     * packaged into the output.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Colon-separated list for --extra-packages: aapt writes an R class for each of these packages
     * too, all under the -J folder.
     */
    static final String EXTRA_PACKAGES = "androidx.media3.ui:androidx.core:androidx.media"
        + ":androidx.customview.poolingcontainer:androidx.lifecycle.runtime";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path aapt = target.resolve("aapt");
        Path libRes = aapt.resolve("lib-res");
        // unpackRes copies without REPLACE_EXISTING, so a res/ folder left from an earlier run
        // would make Files.copy throw FileAlreadyExistsException; wiping the tree first avoids
        // that.
        deleteTree(aapt);
        // File names of the main AARs, so a test AAR with the same file name is not unpacked a
        // second time into test-classes.
        Set<String> main = new TreeSet<>();
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
            "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (File aar : list(target.resolve("aar/main"))) {
            main.add(aar.getName());
            unpackClasses(aar, target.resolve("classes"));
            // Every ".aar" in the name is removed, not just the suffix; for example foo.aar
            // unpacks into lib-res/foo.
            Path res = libRes.resolve(aar.getName().replace(".aar", ""));
            // Only AARs with at least one res/ file get an -S, so aapt is never handed an empty or
            // missing directory.
            if (unpackRes(aar, res)) {
                command.add("-S");
                command.add(res.resolve("res").toString());
            }
        }
        for (File aar : list(target.resolve("aar/test"))) {
            if (!main.contains(aar.getName())) unpackClasses(aar, target.resolve("test-classes"));
        }
        Path r = aapt.resolve("r");
        // Created before aapt runs, so -J names a folder that already exists.
        Files.createDirectories(r);
        command.addAll(List.of("-I", FRAMEWORK, "-J", r.toString(),
            "-F", aapt.resolve("resources.ap_").toString(), "--extra-packages", EXTRA_PACKAGES));
        // inheritIO sends aapt's output to the build console, and a nonzero exit stops the build
        // with an exception.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's and recyclerview's R classes are the committed ones.
        Files.deleteIfExists(r.resolve("ru/welleza/player/R.java"));
        Files.deleteIfExists(r.resolve("androidx/recyclerview/R.java"));
    }

    static File[] list(Path dir) {
        // listFiles returns null when the folder is missing, for example when no test AARs were
        // copied. It also gives no guaranteed order, so the order of the -S arguments follows the
        // file system.
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        return files == null ? new File[0] : files;
    }

    static void unpackClasses(File aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            ZipEntry jar = zip.getEntry("classes.jar");
            // A resource-only AAR without classes.jar adds nothing to the class output.
            if (jar == null) return;
            // The nested jar is read as a stream straight out of the AAR, so no temporary file is
            // written.
            try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    // META-INF entries are skipped, so no library's manifest or service files end
                    // up among the classes.
                    if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                    Path to = out.resolve(e.getName());
                    Files.createDirectories(to.getParent());
                    // REPLACE_EXISTING lets a rerun, or a later AAR with the same class path,
                    // overwrite without the folder being wiped first.
                    Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies res/ of the AAR, with the two edits that API 29's aapt needs; false when empty. */
    static boolean unpackRes(File aar, Path out) throws IOException {
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                Path to = out.resolve(e.getName());
                Files.createDirectories(to.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    if (e.getName().equals("res/values/values.xml")) {
                        // Only this file is edited: lines that hold nothing but the android:lStar
                        // attr are dropped together with their newline, and <id name="a"/> becomes
                        // <item type="id" name="a"/>.
                        String xml = new String(in.readAllBytes(), "UTF-8")
                            .replaceAll("(?m)^\\s*<attr name=\"android:lStar\"/>\\s*$\\n?", "")
                            .replaceAll("<id name=", "<item type=\"id\" name=");
                        Files.write(to, xml.getBytes("UTF-8"));
                    } else {
                        Files.copy(in, to);
                    }
                }
                // Set only for file entries under res/; directory entries alone leave the result
                // false.
                any = true;
            }
        }
        return any;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each child path before its parent, so a folder is already empty
            // when it is deleted. Failed deletes are ignored.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
