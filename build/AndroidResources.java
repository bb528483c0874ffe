// Build step run by maven-antrun-plugin (JDK only): puts the AARs that Maven copied to target/aars on
// the class paths, links the app's and the libraries' resources with Debian's aapt, compiles the R
// classes and tells Robolectric where the manifest and resources are.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * main's steps run in a fixed order, each using files the one before wrote: unpack the AARs, run
 * aapt, compile the R sources, then write the Robolectric config.
 */
public class AndroidResources {
    /**
     * Captures the value of the first package="..." found anywhere in a manifest's text, whatever
     * element holds it.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path libraryRes = target.resolve("aar-res");
        Path appManifest = base.resolve("src/main/AndroidManifest.xml");
        Path resourceApk = target.resolve("resources.ap_");
        // The app's res dir is the first -S, so on a name clash its resources win over a
        // library's; --auto-add-overlay lets the later dirs add resources the app never declares.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", appManifest.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Sorted and free of duplicates, so AARs that share a package yield one entry and the list
        // is the same on every run.
        TreeSet<String> packages = new TreeSet<>();
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            // Files.list has no fixed order; sorting fixes which AAR's classes overwrite another's
            // and the order of the -S dirs.
            for (Path aar : aars.filter(p -> p.toString().endsWith(".aar")).sorted().toList()) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path res = libraryRes.resolve(name);
                String manifest = explode(aar, classes, res);
                // explode makes the res dir only when it writes a res/ file, so an AAR without
                // resources adds no -S and no extra package.
                if (Files.isDirectory(res)) {
                    aapt.add("-S");
                    aapt.add(res.toString());
                    Matcher m = PACKAGE.matcher(manifest);
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        // Created up front, since Files.walk below throws if the directory does not exist.
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        // --extra-packages has aapt write one more R class per library package, colon-separated,
        // so library code finds its own R; -F is the resource file named in the config.
        aapt.addAll(List.of("--extra-packages", String.join(":", packages),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", resourceApk.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        try (Stream<Path> sources = Files.walk(gen)) {
            sources.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // Null streams make the compiler use System.in, out and err; the R classes land in
        // target/classes beside the unpacked library classes.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
        // Robolectric looks up com/android/tools/test_config.properties on the test class path,
        // and target/test-classes is part of it.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + appManifest
                + "\nandroid_resource_apk=" + resourceApk
                + "\nandroid_custom_package=com.belmetia\n");
    }

    /** Unpacks an AAR's jars into classes and its res/ into res; returns its manifest's text. */
    private static String explode(Path aar, Path classes, Path res) throws IOException {
        String manifest = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String path = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (path.equals("classes.jar") || (path.startsWith("libs/") && path.endsWith(".jar"))) {
                    // The inner jar is buffered whole so it can be read as a zip of its own while
                    // the outer stream stays on this entry.
                    unjar(new ZipInputStream(new ByteArrayInputStream(zip.readAllBytes())), classes);
                } else if (path.startsWith("res/")) {
                    byte[] data = zip.readAllBytes();
                    // Only XML under res/ is rewritten: <id name="row" /> becomes <item type="id"
                    // name="row"/>, and android:lStar attributes and declarations are removed.
                    if (path.endsWith(".xml")) {
                        // Debian's aapt is v1 on API 29: it knows neither <id name=.../> nor android:lStar.
                        data = new String(data, StandardCharsets.UTF_8)
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("android:lStar=\"[^\"]*\"|<attr name=\"android:lStar\"/>", "")
                                .getBytes(StandardCharsets.UTF_8);
                    }
                    write(res.resolve(path.substring(4)), data);
                } else if (path.equals("AndroidManifest.xml")) {
                    manifest = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return manifest;
    }

    private static void unjar(ZipInputStream jar, Path classes) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().equals("META-INF/MANIFEST.MF")) {
                write(classes.resolve(entry.getName()), jar.readAllBytes());
            }
        }
    }

    private static void write(Path file, byte[] data) throws IOException {
        // Parent directories are made on demand, which is also what creates an AAR's res dir; an
        // existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
