/*
 * Prepares Android library archives and resources for a plain Java build, with main choosing
 * unpack or link from the first argument. unpack extracts each archive into its own directory and
 * merges its jars into one shared classes tree. link then reads those per-archive directories
 * (AndroidManifest.xml, res, R.txt) to build a single aapt command line, so the aars-out directory
 * written by unpack is link's input. Next to the output APK, link leaves filtered resource copies,
 * the generated R sources and a text copy of the command. It can then compare the app's generated
 * ids against a committed R.java and write a small test properties file.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin, `java AndroidBuild.java ...`, JDK source-file mode):
 *
 *   unpack <aar-files-dir> <aars-out-dir> <classes-out-dir>
 *       Unzips every *.aar into aars-out-dir/<name>/ and merges each AAR's classes.jar and libs/*.jar
 *       into classes-out-dir (signature files, MANIFEST.MF and module-info dropped).
 *
 *   link aapt=.. framework=.. manifest=.. res=.. aars=dir[,dir] apk=.. rjava=.. [committedR=..] [testConfig=..]
 *       Runs `aapt package` on the app's res/ overlaid with every AAR's res/ (--auto-add-overlay),
 *       generating R.java for the app package and, via --extra-packages, for every AAR package;
 *       fails when an id of committedR differs from aapt's.
 */
public class AndroidBuild {
    public static void main(String[] a) throws Exception {
        // With no arguments a[0] throws ArrayIndexOutOfBoundsException; any other verb is rejected
        // with the verb as the exception message.
        switch (a[0]) {
            case "unpack" -> unpack(Path.of(a[1]), Path.of(a[2]), Path.of(a[3]));
            case "link" -> link(a);
            default -> throw new IllegalArgumentException(a[0]);
        }
    }

    /**
     * Archives are handled in sorted name order, and merged files overwrite earlier ones, so the
     * alphabetically last archive wins. If a.aar and b.aar both hold com/x/Y.class, b's copy stays
     * in classesOut.
     */
    static void unpack(Path aarFiles, Path outAars, Path classesOut) throws IOException {
        Files.createDirectories(outAars);
        Files.createDirectories(classesOut);
        // Both output directories exist even when there is no input directory; the method then
        // returns without printing the summary.
        if (!Files.isDirectory(aarFiles)) return;
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarFiles)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Only a trailing .aar is stripped, so foo-1.2.aar unpacks into outAars/foo-1.2.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = outAars.resolve(name);
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    Path target = dir.resolve(e.getName()).normalize();
                    // An entry such as ../x resolves outside this archive's directory after
                    // normalize() and is skipped.
                    if (!target.startsWith(dir)) continue;
                    Files.createDirectories(target.getParent());
                    // ZipInputStream ends its stream at the end of the current entry, so this
                    // copies just that entry, and Files.copy leaves zin open for the next one.
                    Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            List<Path> jars = new ArrayList<>();
            // classes.jar is merged before the libs jars, so a libs jar entry with the same path
            // overwrites it. The libs jars come in listing order, unsorted.
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
            for (Path jar : jars) mergeJar(jar, classesOut);
        }
        System.out.println("[AndroidBuild] unpacked " + aars.size() + " AARs into " + outAars);
    }

    /**
     * module-info.class is dropped at any depth, but signature files only directly under META-INF.
     * META-INF/CERT.RSA is skipped, while META-INF/sub/X.SF is copied.
     */
    static void mergeJar(Path jar, Path out) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(jar))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                        || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                Path target = out.resolve(n).normalize();
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Finds the first package="..." attribute anywhere in the text, with optional spaces around
     * the equals sign.
     */
    static final Pattern PKG = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    /** link key=value...: aapt= framework= manifest= res= aars=(path[,path]) apk= rjava= committedR= testConfig= */
    static void link(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        // Each argument is split at its first '=', so "res=a=b" gives key res and value "a=b". A
        // repeated key keeps its last value.
        for (int i = 1; i < args.length; i++) { int k = args[i].indexOf('='); o.put(args[i].substring(0, k), args[i].substring(k + 1)); }
        String aapt = o.getOrDefault("aapt", "aapt");
        String framework = o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
        Path manifest = Path.of(o.get("manifest")), appRes = Path.of(o.get("res"));
        Path outApk = Path.of(o.get("apk")).toAbsolutePath(), rOut = Path.of(o.get("rjava")).toAbsolutePath();
        List<Path> aarDirs = new ArrayList<>();
        // Each listed directory contributes its direct children, sorted. The -S overlays therefore
        // follow the order of the directories given, then name order within each.
        for (String d0 : o.getOrDefault("aars", "").split(",")) {
            if (d0.isBlank()) continue;
            Path d = Path.of(d0);
            if (Files.isDirectory(d)) try (Stream<Path> s = Files.list(d)) { s.sorted().forEach(aarDirs::add); }
        }
        // appPkg locates the generated R.java and keeps the app's own package out of
        // --extra-packages.
        String appPkg = pkg(manifest);
        Path work = outApk.getParent();
        // Copies and R sources from an earlier run are removed first, so an archive that has since
        // disappeared leaves nothing behind.
        deleteTree(work.resolve("aar-res"));
        deleteTree(rOut);
        // -m makes aapt write R.java under package directories inside rOut, which is the layout
        // genAppR expects. The app's -S, when present, is added before any archive's.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", framework, "-F", outApk.toString(), "-J", rOut.toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        LinkedHashSet<String> extra = new LinkedHashSet<>();
        for (Path d : aarDirs) {
            Path m = d.resolve("AndroidManifest.xml");
            Path res = d.resolve("res");
            // A directory with no manifest is skipped entirely, including its res.
            if (!Files.exists(m)) continue;
            String p = pkg(m);
            // A res tree counts only if it holds at least one regular file somewhere, so an empty
            // one adds no -S.
            boolean hasRes = Files.isDirectory(res) && hasFiles(res);
            Path rtxt = d.resolve("R.txt");
            // An archive with a non-empty R.txt but no resource files still has its package added
            // to --extra-packages.
            boolean hasR = Files.exists(rtxt) && Files.size(rtxt) > 0;
            if (hasRes) {
                // Each copy is named after its archive directory, so two archives' res trees never
                // share a destination.
                Path fixed = work.resolve("aar-res").resolve(d.getFileName().toString());
                copyFiltered(res, fixed);
                cmd.add("-S"); cmd.add(fixed.toString());
            }
            // The LinkedHashSet keeps first-seen order and drops repeats, so two archives with
            // package com.x give one entry. A null package is never added.
            if ((hasRes || hasR) && p != null && !p.equals(appPkg)) extra.add(p);
        }
        // Packages are joined with colons, e.g. "com.a:com.b".
        if (!extra.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extra)); }
        Files.createDirectories(rOut);
        Files.createDirectories(work);
        System.out.println("[AndroidBuild] " + String.join(" ", cmd));
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // inheritIO sends aapt's output to this process's console. A non-zero exit aborts before
        // any id check.
        Process pr = new ProcessBuilder(cmd).inheritIO().start();
        int rc = pr.waitFor();
        if (rc != 0) throw new RuntimeException("aapt failed: " + rc);

        // The app's R class is compiled from aapt's copy; the committed R.java (fixed ids) stays out of the
        // compile, and each of its ids must equal aapt's.
        Path genAppR = rOut.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // The check runs only when committedR is given and the file exists.
        if (o.containsKey("committedR") && Files.exists(Path.of(o.get("committedR")))) {
            Map<String, Long> want = rIds(Files.readString(Path.of(o.get("committedR"))));
            Map<String, Long> got = rIds(Files.readString(genAppR));
            List<String> bad = new ArrayList<>();
            // Only ids named in the committed file are compared, and aapt's extra ids pass. A name
            // aapt lacks is reported as aapt=null.
            for (var e : want.entrySet()) if (!e.getValue().equals(got.get(e.getKey())))
                bad.add(e.getKey() + " committed=" + e.getValue() + " aapt=" + got.get(e.getKey()));
            System.out.println("[AndroidBuild] committed R ids checked: " + want.size() + ", mismatches: " + bad.size());
            // The exception lists at most 20 mismatches; the full count is printed just above.
            if (!bad.isEmpty()) throw new RuntimeException("resource ids differ from committed R.java: " + bad.subList(0, Math.min(20, bad.size())));
        }
        if (o.containsKey("testConfig")) {
            Path tc = Path.of(o.get("testConfig"));
            Files.createDirectories(tc.getParent());
            // Writes three key=value lines: the absolute manifest path, the APK path and the app
            // package.
            Files.writeString(tc, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                    + "android_resource_apk=" + outApk + "\n"
                    + "android_custom_package=" + appPkg + "\n");
            System.out.println("[AndroidBuild] wrote " + tc);
        }
    }

    /**
     * Keys take the form "class.field", e.g. string.app_name. A value of 0x7f0b0001 is decoded to
     * 2131427329. Each nested class must end with a brace indented four spaces on its own line,
     * and int[] fields do not match the inner pattern. The TreeMap keeps keys sorted, so
     * mismatches are listed alphabetically.
     */
    static Map<String, Long> rIds(String src) {
        Map<String, Long> out = new TreeMap<>();
        Matcher c = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(src);
        while (c.find()) {
            Matcher f = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher(c.group(2));
            while (f.find()) out.put(c.group(1) + "." + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        // Reverse path order puts a/b/c before a/b before a, so each directory is empty when it is
        // deleted.
        try (Stream<Path> s = Files.walk(d)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }

    static boolean hasFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    /** aapt (v1, API 29 framework) cannot resolve attributes newer than its framework-res.apk
     *  (e.g. android:lStar, API 31): drop such references from the copied library resources. */
    static final String[] TOO_NEW = {"android:lStar"};

    /**
     * Files.walk visits src itself first (rel is empty), so dst is created before anything inside
     * it.
     */
    static void copyFiltered(Path src, Path dst) throws IOException {
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String rel = src.relativize(p).toString();
                // framework-res.apk from Debian is API 29: resource dirs for API 30+ (values-v31 ...) reference
                // android: attributes it does not define, so they are left out.
                Matcher vq = Pattern.compile("^[^/]*-v(\\d+)(/|$)").matcher(rel);
                // Only the first path segment is tested. values-v31 and values-night-v31 are
                // skipped along with every file under them, while values-v21 is kept.
                if (vq.find() && Integer.parseInt(vq.group(1)) > 29) continue;
                Path t = dst.resolve(rel);
                // The walk visits a parent before its children, so target directories exist before
                // files are written into them.
                if (Files.isDirectory(p)) { Files.createDirectories(t); continue; }
                if (p.toString().endsWith(".xml")) {
                    String x = Files.readString(p);
                    for (String attr : TOO_NEW) {
                        // Three forms are removed: an attr declaration, an XML attribute such as
                        // android:lStar="0.5", and a style item such as <item
                        // name="android:lStar">0.5</item>.
                        x = x.replaceAll("<attr name=\"" + attr + "\"\\s*/>", "");
                        x = x.replaceAll("\\s" + attr + "=\"[^\"]*\"", "");
                        x = x.replaceAll("<item name=\"" + attr + "\">[^<]*</item>", "");
                    }
                    // aapt v1 knows no <id name=".."/> shorthand (aapt2 syntax)
                    x = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    Files.writeString(t, x);
                } else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Returns null when the manifest has no package attribute.
     */
    static String pkg(Path manifest) throws IOException {
        Matcher m = PKG.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }
}
