// Build-time step, run by the pom (antrun <java sourcefile>): unpacks the AARs, rewrites the two
// support-library AARs to androidx with the served jetifier-processor, unpacks their classes into
// target/classes, fixes what Debian's aapt can't read in the libraries' res, runs aapt to make the
// R classes and the resource apk, and writes Robolectric's test_config.properties.
// Args: <target dir> <src/main dir> <framework-res.apk>

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String APP_PACKAGE = "hk.ralteto.schoolinkdev";

    /**
     * Runs four steps in order. Step 1 adds the jetified AARs to the same list as the plain ones,
     * so step 2 unpacks both kinds. Step 2 collects the res dirs and package names that step 3
     * passes to aapt. args[0] is the target dir, args[1] is src/main and args[2] is the
     * framework-res.apk path.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), main = Paths.get(args[1]);
        String framework = args[2];
        Path aarDir = target.resolve("aars"), unpacked = target.resolve("aar"), classes = target.resolve("classes");
        Path jetified = target.resolve("jetified-aars");
        Files.createDirectories(jetified);
        Files.createDirectories(classes);

        // 1. support-library AARs → androidx
        List<Path> aars = list(aarDir, ".aar");
        for (Path in : list(target.resolve("support-aars"), ".aar")) {
            Path out = jetified.resolve(in.getFileName());
            // An output already in jetified-aars is reused without running the processor again,
            // but it is still added to aars so that it gets unpacked below.
            if (!Files.exists(out)) {
                Processor p = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
                p.transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
            }
            aars.add(out);
        }

        // 2. unpack each AAR, its classes into target/classes, its res fixed for aapt
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            // The .done marker is created only after unzipping, class extraction and the res fixes
            // all finish, so a run interrupted partway redoes that whole AAR the next time.
            Path done = dir.resolve(".done");
            if (!Files.exists(done)) {
                unzip(aar, dir);
                for (Path jar : Stream.concat(Stream.of(dir.resolve("classes.jar")), list(dir.resolve("libs"), ".jar").stream()).collect(Collectors.toList())) {
                    if (Files.exists(jar)) unzipClasses(jar, classes);
                }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) fixRes(res);
                Files.createFile(done);
            }
            // This runs even for AARs unpacked on an earlier run, so aapt gets every library's res
            // dir each time, in the order of aars.
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only the first package attribute in the manifest is used, and repeats are dropped,
            // so each package reaches --extra-packages once, in first-seen order.
            if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
        }

        // 3. aapt: R classes for the app and each library package, and the resource apk; only when
        // the manifest, the app's res or the libraries changed since the last run
        Path rDir = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        // Rebuilds when the apk is missing or older than the newest file under any input. For
        // example, an apk at 1000 ms and a res file touched at 1500 ms triggers a rebuild.
        if (!Files.exists(apk) || Files.getLastModifiedTime(apk).toMillis() < newest(main.resolve("res"),
                main.resolve("assets"), main.resolve("AndroidManifest.xml"), aarDir, target.resolve("support-aars"))) {
            resources(main, framework, rDir, apk, resDirs, packages);
            // the app's classes hold the old ids as constants: have the compiler build them all again
            deleteTree(target.resolve("maven-status"));
        }

        // 4. Robolectric reads these from the test classpath
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + main.resolve("AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n").getBytes());
    }

    static void resources(Path main, String framework, Path rDir, Path apk, List<String> resDirs, List<String> packages)
            throws Exception {
        // -m creates package directories under the -J dir. --auto-add-overlay lets the later -S
        // dirs add resources that the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", framework,
                "--custom-package", APP_PACKAGE, "-J", rDir.toString(), "-F", apk.toString()));
        // The app's res is passed before the library res dirs, which follow in AAR order.
        if (Files.isDirectory(main.resolve("res"))) { cmd.add("-S"); cmd.add(main.resolve("res").toString()); }
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(main.resolve("assets"))) { cmd.add("-A"); cmd.add(main.resolve("assets").toString()); }
        // With --extra-packages, aapt writes a further R.java with the same ids for each listed
        // package, joined by colons, for example "a.b:c.d".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // Clearing rDir first keeps the walk below from finding R.java files left behind by
        // packages that are no longer in the list.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's R$raw.java holds the raw ids: the generated R must not nest its own raw class.
        // Debian's aapt knows no android:lStar, which androidx.core reads at the index of its own lStar.
        List<Path> rFiles;
        // Path.endsWith compares whole name elements, so only files named exactly R.java are
        // matched.
        try (Stream<Path> s = Files.walk(rDir)) { rFiles = s.filter(f -> f.endsWith("R.java")).collect(Collectors.toList()); }
        for (Path f : rFiles) {
            String r = new String(Files.readAllBytes(f));
            r = Pattern.compile("/\\*\\*.*?\\*/", Pattern.DOTALL).matcher(r).replaceAll("");
            if (f.equals(rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java")))
                r = Pattern.compile("\\n\\s*public static final class raw \\{.*?\\n    }", Pattern.DOTALL).matcher(r).replaceFirst("");
            // Each ColorStateListItem_lStar = N gains a twin field
            // ColorStateListItem_android_lStar = N. For example, "ColorStateListItem_lStar = 2;"
            // yields both fields equal to 2.
            r = r.replaceAll("(public static final int ColorStateListItem)_lStar = (\\d+);", "$1_lStar = $2; $1_android_lStar = $2;");
            Files.write(f, r.getBytes());
        }

        // The R classes, compiled once here rather than with every build of the app's sources
        List<String> args = new ArrayList<>(List.of("-nowarn", "-implicit:none", "-d", apk.getParent().resolve("classes").toString()));
        for (Path f : rFiles) args.add(f.toString());
        // The null streams send compiler output to the console. A nonzero result throws, which
        // stops the build step.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of the R classes failed");
    }

    /**
     * Returns the latest modification time, in ms, of any file or directory under the given paths,
     * skipping paths that don't exist. If none exist it returns 0, so an existing apk is not
     * rebuilt.
     */
    static long newest(Path... paths) throws IOException {
        long newest = 0;
        for (Path p : paths) {
            if (!Files.exists(p)) continue;
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.collect(Collectors.toList())) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            // Returns a mutable ArrayList, since main adds to it, sorted so that the AAR and jar
            // order is the same from run to run. A missing directory gives an empty list.
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // An entry whose normalized path falls outside dir, such as "../x", is skipped
                // instead of being written.
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // META-INF entries are left out so that each jar's manifest and signature files
                // don't pile up in the shared classes directory.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(e.getName()).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // What Debian's aapt (Android 10) can't read in newer library res
    static void fixRes(Path res) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.collect(Collectors.toList()); }
        for (Path d : dirs) {
            Matcher v = Pattern.compile("-v(\\d+)").matcher(d.getFileName().toString());
            // find() looks at the first -vN qualifier in the directory name. values-v31 is deleted
            // whole, while values-v21 and values without a qualifier are kept.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) { deleteTree(d); continue; }
            for (Path f : list(d, ".xml")) {
                String x = new String(Files.readAllBytes(f)), y = x;
                // Rewrites <id name="x"/> to the equivalent <item type="id" name="x"/> form.
                y = y.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Both the declaration of android:lStar and any attribute setting it are removed.
                y = y.replaceAll("<attr (format=\"[^\"]*\" )?name=\"android:lStar\"( format=\"[^\"]*\")?\\s*/>", "");
                y = y.replaceAll("android:lStar=\"[^\"]*\"", "");
                // Strips the format from attrs that redeclare android: attributes, with the format
                // either after the name here or before it on the next line.
                y = Pattern.compile("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"").matcher(y).replaceAll("$1");
                y = Pattern.compile("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")").matcher(y).replaceAll("<attr $1");
                // Turns every @id reference into @+id, so that an id is created where it is
                // referenced even if it is declared nowhere else.
                y = y.replaceAll("=\"@id/", "=\"@+id/");
                // A percentage dimen such as "50%" becomes a fraction item holding the same value.
                y = y.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                // Only files the rewrites actually changed are written back.
                if (!y.equals(x)) Files.write(f, y.getBytes());
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order visits children before their parent directories, so each
            // directory is empty when it is deleted. A missing path does nothing.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
