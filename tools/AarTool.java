import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by Maven (exec-maven-plugin) as a single-file Java program: `java tools/AarTool.java CMD ...`.
 * Needs only the JDK (11+) and, for "aapt", Debian's aapt and android-framework-res.
 *
 *   merge-classes AAR_DIR OUT_DIR
 *       Unpacks classes.jar and libs/*.jar of every AAR in AAR_DIR into OUT_DIR (a module's target/classes).
 *       META-INF/*.kotlin_module files are renamed per AAR so that two libraries with the same module name
 *       (e.g. "runtime_release") do not overwrite each other; module-info.class is dropped.
 *
 *   stage ROOT SRC OUT LIST...
 *       Copies ROOT/SRC to OUT, less the files that a LIST names (paths from ROOT, one a line, '#' comments;
 *       a line may be a glob such as src/main/java/kotlin/**). Only changed files are copied again.
 *
 *   aapt AAR_DIR WORK_DIR APP_MANIFEST APP_RES GEN_DIR APK_OUT FRAMEWORK_APK [ORDER_FILE]
 *       Unpacks res/ and AndroidManifest.xml of every AAR, copies them into WORK_DIR with the changes that
 *       aapt v1 (Debian, no support for newer resource features) needs, then runs one
 *       `aapt package` that writes R.java for the app package and every AAR package (--extra-packages)
 *       into GEN_DIR and the binary resources (resources.arsc + compiled XML) into APK_OUT.
 */
public class AarTool {
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "merge-classes": mergeClasses(Paths.get(a[1]), Paths.get(a[2])); break;
            case "stage": stage(Paths.get(a[1]), a[2], Paths.get(a[3]), Arrays.asList(a).subList(4, a.length)); break;
            case "aapt":
                // The order file is read only for "aapt". For "merge-classes", ORDER stays empty,
                // so AARs are processed by path name alone. Blank lines and lines starting with
                // '#' are skipped, and entries are trimmed before matching base names.
                if (a.length > 8) ORDER = Files.readAllLines(Paths.get(a[8])).stream()
                        .filter(l -> !l.isBlank() && !l.startsWith("#")).map(String::trim).collect(Collectors.toList());
                aapt(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3]), Paths.get(a[4]), Paths.get(a[5]),
                    Paths.get(a[6]), Paths.get(a[7])); break;
            default: throw new IllegalArgumentException(a[0]);
        }
    }

    /** Resource precedence order (base names, first wins); AARs not listed come after, by name. */
    static List<String> ORDER = List.of();

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // AARs listed in ORDER sort by their position there. Unlisted ones get
            // Integer.MAX_VALUE and then sort by path string, so the order is fully determined for
            // any set of files.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted(Comparator
                    .comparingInt((Path p) -> { int i = ORDER.indexOf(baseName(p)); return i < 0 ? Integer.MAX_VALUE : i; })
                    .thenComparing(Path::toString)).collect(Collectors.toList());
        }
    }

    static String baseName(Path aar) {
        String n = aar.getFileName().toString();
        // Strips the 4-character ".aar" suffix. aars() only returns names with that suffix.
        return n.substring(0, n.length() - 4);
    }

    // ---------------------------------------------------------------- merge-classes
    static void mergeClasses(Path aarDir, Path out) throws IOException {
        Files.createDirectories(out);
        // skip when the same AARs were merged before (a marker lists them with sizes and times)
        StringBuilder stamp = new StringBuilder();
        for (Path aar : aars(aarDir)) stamp.append(aar.getFileName()).append(' ').append(Files.size(aar)).append(' ')
                .append(Files.getLastModifiedTime(aar).toMillis()).append('\n');
        Path marker = out.resolve("META-INF/aar-merge.txt");
        // The stamp comes from the sorted list, so adding, removing, resizing or touching any AAR
        // forces a new merge. The marker is written only after every AAR is copied, so a run that
        // fails partway repeats next time. Files already in OUT are never cleared.
        if (Files.exists(marker) && Files.readString(marker).equals(stamp.toString())) {
            System.out.println("[AarTool] classes of AARs in " + aarDir + " already merged");
            return;
        }
        int files = 0, dups = 0, n = 0;
        for (Path aar : aars(aarDir)) {
            n++;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String en = e.getName();
                    if (!(en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar")))) continue;
                    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(z.getInputStream(e)))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            String name = c.getName();
                            // Multi-release entries under META-INF/versions/ are skipped along
                            // with module-info.class.
                            if (c.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/versions/"))
                                continue;
                            if (name.startsWith("META-INF/") && name.endsWith(".kotlin_module"))
                                name = "META-INF/" + baseName(aar) + "__" + name.substring("META-INF/".length()).replace('/', '_');
                            Path t = out.resolve(name);
                            // On a clash, a non-class file keeps the first AAR's copy, while a
                            // .class file is overwritten, so the last AAR in order wins. Both
                            // cases count as duplicates.
                            if (Files.exists(t)) { dups++; if (!name.endsWith(".class")) continue; }
                            Files.createDirectories(t.getParent());
                            Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                            files++;
                        }
                    }
                }
            }
        }
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, stamp.toString());
        System.out.println("[AarTool] merged classes of " + n + " AARs into " + out + ": " + files + " files, " + dups + " duplicates");
    }

    // ---------------------------------------------------------------- stage
    static void stage(Path root, String src, Path out, List<String> lists) throws IOException {
        List<PathMatcher> out_ = new ArrayList<>();
        for (String l : lists)
            for (String line : Files.readAllLines(Paths.get(l))) {
                // A '#' anywhere starts a comment, so a glob cannot contain '#'.
                line = line.replaceAll("#.*", "").trim();
                if (!line.isEmpty()) out_.add(FileSystems.getDefault().getPathMatcher("glob:" + line));
            }
        Set<Path> kept = new HashSet<>();
        int skipped = 0;
        try (Stream<Path> s = Files.walk(root.resolve(src))) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Globs are matched against the path relative to ROOT, not to SRC, so list lines
                // must include the SRC prefix.
                Path rel = root.relativize(f);
                if (out_.stream().anyMatch(m -> m.matches(rel))) { skipped++; continue; }
                Path t = out.resolve(root.resolve(src).relativize(f));
                kept.add(t);
                // COPY_ATTRIBUTES below keeps the source's modification time. A copy with the same
                // time and size therefore counts as up to date.
                if (Files.exists(t) && Files.getLastModifiedTime(t).equals(Files.getLastModifiedTime(f))
                        && Files.size(t) == Files.size(f)) continue;
                Files.createDirectories(t.getParent());
                Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        if (Files.isDirectory(out))
            try (Stream<Path> s = Files.walk(out)) {
                // Deletes files in OUT that this run did not produce, such as ones newly named by
                // a list or gone from SRC. Empty directories stay.
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) if (!kept.contains(f)) Files.delete(f);
            }
        System.out.println("[AarTool] " + kept.size() + " source files in the build, " + skipped + " left out by the lists");
    }

    // ---------------------------------------------------------------- aapt
    static void aapt(Path aarDir, Path work, Path manifest, Path appRes, Path gen, Path apk, Path framework) throws Exception {
        if (!Files.isRegularFile(framework))
            throw new IllegalStateException(framework + " is missing: apt-get install aapt android-framework-res (see build.sh)");
        // WORK_DIR is rebuilt from scratch on every run. That is why the copies below need no
        // REPLACE_EXISTING.
        deleteTree(work);
        Files.createDirectories(work);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        String appPackage = manifestPackage(Files.readString(manifest));
        Stats st = new Stats();
        List<Path> rawDirs = new ArrayList<>();
        for (Path aar : aars(aarDir)) {
            Path dst = work.resolve(baseName(aar));
            boolean hasRes = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry m = z.getEntry("AndroidManifest.xml");
                if (m != null) {
                    String pkg = manifestPackage(new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
                    // The app's own package is excluded so it is not counted as a library package.
                    if (pkg != null && !pkg.equals(appPackage)) packages.add(pkg);
                }
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    Path t = dst.resolve("raw").resolve(e.getName());
                    Files.createDirectories(t.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, t); }
                    hasRes = true;
                }
            }
            if (hasRes) rawDirs.add(dst);
        }
        // Macros from the app and every AAR are collected before any tree is sanitized, because a
        // file may use a macro defined in another tree. MACROS is shared, so a later definition of
        // the same name replaces an earlier one.
        collectMacros(appRes);
        for (Path d : rawDirs) collectMacros(d.resolve("raw/res"));
        Path appWork = sanitizeTree(appRes, work.resolve("app/res"), st);
        Files.createDirectories(appWork.resolve("values"));
        // This declares the app attr that fixXml substitutes for <attr name="android:lStar"/> in
        // declare-styleables, so those references resolve.
        Files.writeString(appWork.resolve("values/aapt_v1_placeholders.xml"),
                "<resources>\n  <!-- stands in for android:lStar (API 31), unknown to framework-res.apk (API 29) -->\n"
                + "  <attr name=\"android_lStar\" format=\"float\"/>\n</resources>\n");
        // The app's res goes first and the AARs follow in aars() order. aapt gives the first -S
        // directory that has a resource precedence.
        resDirs.add(appWork.toString());
        for (Path d : rawDirs) resDirs.add(sanitizeTree(d.resolve("raw/res"), d.resolve("res"), st).toString());
        // The count excludes the app's own directory.
        System.out.println("[AarTool] " + (resDirs.size() - 1) + " AARs with res, " + packages.size()
                + " library packages; aapt-v1 fixes: " + st);
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        // aapt reads a copy of the manifest, so that attributes newer than API 29 can be stripped from it
        // The app's manifest with the components that the libraries' manifests declare: Robolectric reads it
        Path merged = apk.getParent().resolve("AndroidManifest.xml");
        mergeManifests(manifest, aars(aarDir), merged);
        Path manifestCopy = work.resolve("AndroidManifest.xml");
        Files.copy(merged, manifestCopy, StandardCopyOption.REPLACE_EXISTING);
        // -m puts R.java in package directories under GEN_DIR. --output-text-symbols writes R.txt
        // next to APK_OUT, which writeLibraryR reads afterwards.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifestCopy.toString(), "-I", framework.toString(),
                "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", apk.getParent().toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // --extra-packages is passed only when the aapt.extraPackages system property is set.
        // Library R classes are otherwise written by writeLibraryR.
        String assets = System.getProperty("aapt.assets"), extra = System.getProperty("aapt.extraPackages");
        if (assets != null && Files.isDirectory(Paths.get(assets))) { cmd.add("-A"); cmd.add(assets); }
        if (extra != null && !extra.isBlank()) { cmd.add("--extra-packages"); cmd.add(extra); }
        // Arguments are joined with single spaces and not shell-quoted.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        List<String> stripped = new ArrayList<>();
        // Each round strips what the previous aapt errors named. The loop ends when a round
        // changes no file (nothing more can be stripped) or after 30 rounds.
        for (int round = 1; ; round++) {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // stderr is merged into stdout so the error patterns see aapt's messages. The output
            // is read fully before waitFor so a full pipe cannot block aapt.
            String outText = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int rc = p.waitFor();
            if (rc == 0) { if (!outText.isBlank()) System.out.print(outText); break; }
            // Framework attributes newer than framework-res.apk (API 29), in the app's or a library's files:
            // strip them from the copy and run aapt again.
            int fixed = stripUnknownFrameworkAttrs(outText, stripped);
            if (fixed == 0 || round >= 30) {
                System.out.print(outText);
                throw new RuntimeException("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
            }
        }
        if (!stripped.isEmpty()) {
            Files.write(work.resolve("aapt-stripped.txt"), stripped);
            System.out.println("[AarTool] stripped " + stripped.size() + " uses of framework attributes newer than API 29"
                    + " (aapt v1 does not know them): see " + work.resolve("aapt-stripped.txt"));
        }
        int libs = writeLibraryR(aarDir, apk.getParent().resolve("R.txt"), gen, appPackage);
        System.out.println("[AarTool] aapt wrote " + apk + " and R.java for " + appPackage + "; R.java generated for " + libs + " library packages");
    }

    /**
     * Like the Android Gradle plugin: each library package gets an R class holding only the symbols of that
     * library's R.txt, with the values aapt gave them in the app (its R.txt). Symbols aapt v1 could not
     * produce are reported and given a harmless value (0), so that library code still links.
     */
    static int writeLibraryR(Path aarDir, Path appRTxt, Path gen, String appPackage) throws IOException {
        Map<String, String> values = new HashMap<>();   // "type name" -> "0x7f.." or "{ ... }"
        Map<String, String> javaTypes = new HashMap<>();
        for (String line : Files.readAllLines(appRTxt)) {
            // An R.txt line looks like "int attr foo 0x7f010000". The limit of 4 keeps an int[]
            // value such as "{ 0x7f010000, 0x7f010001 }" whole in p[3].
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            values.put(p[1] + " " + p[2], p[3]);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>(); // pkg -> type -> name -> decl
        List<String> missing = new ArrayList<>();
        for (Path aar : aars(aarDir)) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry r = z.getEntry("R.txt"), m = z.getEntry("AndroidManifest.xml");
                // An AAR without both R.txt and a manifest gets no R class.
                if (r == null || m == null) continue;
                String pkg = manifestPackage(new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
                if (pkg == null || pkg.equals(appPackage)) continue;
                for (String line : new String(z.getInputStream(r).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] p = line.trim().split(" ", 4);
                    if (p.length < 4) continue;
                    String v = values.get(p[1] + " " + p[2]);
                    // A symbol absent from the app's R.txt gets 0, or an empty array for int[].
                    if (v == null) { missing.add(pkg + ".R." + p[1] + "." + p[2]); v = p[0].equals("int[]") ? "{ }" : "0"; }
                    String decl = "public static final " + p[0] + " " + p[2] + " = " + v + ";";
                    // The TreeMaps sort packages, types and names so the generated source is
                    // stable. If two AARs share a package, a repeated name keeps the last
                    // declaration.
                    byPkg.computeIfAbsent(pkg, k -> new TreeMap<>()).computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], decl);
                }
            }
        }
        for (var e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("/* Generated by tools/AarTool.java from the library's R.txt. */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue().values()) sb.append("    ").append(d).append("\n");
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
        if (!missing.isEmpty()) {
            Files.write(gen.getParent().resolve("r-missing-symbols.txt"), missing);
            System.out.println("[AarTool] " + missing.size() + " library R symbols have no resource (aapt v1 dropped them); "
                    + "given value 0: see " + gen.getParent().resolve("r-missing-symbols.txt"));
        }
        return byPkg.size();
    }

    /**
     * Group 1 is the file path before ":line:", which must contain no whitespace. Group 2 is the
     * attribute name without "android:".
     */
    static final Pattern E_STYLE_ITEM = Pattern.compile(
            "(\\S+?):\\d+: error: Error: No resource found that matches the given name: attr 'android:(\\w+)'");
    static final Pattern E_XML_ATTR = Pattern.compile(
            "(\\S+?):\\d+: error: No resource identifier found for attribute '(\\w+)' in package 'android'");

    static final Pattern E_ENUM_VALUE = Pattern.compile(
            "(\\S+?):\\d+: error: Error: String types not allowed \\(at 'android:(\\w+)' with value '[^']*'\\)");

    /** Removes, in the files aapt names, the android: attributes it does not know; returns how many files changed. */
    static int stripUnknownFrameworkAttrs(String aaptOutput, List<String> log) throws IOException {
        int changed = 0;
        for (Pattern pat : List.of(E_STYLE_ITEM, E_XML_ATTR, E_ENUM_VALUE)) {
            Matcher m = pat.matcher(aaptOutput);
            while (m.find()) {
                Path f = Paths.get(m.group(1));
                String attr = m.group(2);
                // Paths in the output that are not regular files are ignored.
                if (!Files.isRegularFile(f)) continue;
                String s = Files.readString(f), t;
                // a style item <item name="android:X">..</item> or an XML attribute android:X=".."
                t = s.replaceAll("\\s*<item\\s+name=\"android:" + attr + "\"[^>]*?(/>|>[^<]*</item>)", "");
                if (pat != E_STYLE_ITEM) t = t.replaceAll("\\s+android:" + attr + "=\"[^\"]*\"", "");
                // A file counts only when its text changed. If an error repeats for a file already
                // stripped, nothing is counted, and the retry loop stops.
                if (!t.equals(s)) {
                    Files.writeString(f, t);
                    log.add(f + ": android:" + attr);
                    changed++;
                }
            }
        }
        return changed;
    }

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static final Set<String> COMPONENTS = Set.of("activity", "activity-alias", "service", "receiver", "provider");

    /**
     * A small manifest merger: adds to the app's manifest the permissions, the application's meta-data and
     * its components (with their meta-data and intent filters) that the libraries' manifests declare, as the Android
     * Gradle plugin would. A component declared by several libraries (androidx.startup's
     * InitializationProvider) gets the union of their children. ${applicationId} becomes the app's package,
     * relative class names the library's package; elements marked tools:node="remove" are left out.
     */
    static void mergeManifests(Path appManifest, List<Path> aars, Path out) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document app = f.newDocumentBuilder().parse(appManifest.toFile());
        org.w3c.dom.Element root = app.getDocumentElement();
        String appPackage = root.getAttribute("package");
        org.w3c.dom.Element application = (org.w3c.dom.Element) root.getElementsByTagName("application").item(0);
        Map<String, org.w3c.dom.Element> components = new HashMap<>();
        Set<String> permissions = new HashSet<>();
        // Permissions are keyed by android:name so a library permission the app already declares
        // is not added twice.
        for (org.w3c.dom.Element e : children(root)) if (e.getTagName().equals("uses-permission")) permissions.add(e.getAttributeNS(ANDROID_NS, "name"));
        for (org.w3c.dom.Element e : children(application))
            if (COMPONENTS.contains(e.getTagName())) components.put(className(appPackage, e.getAttributeNS(ANDROID_NS, "name")), e);
            else if (e.getTagName().equals("meta-data")) components.put("meta-data " + e.getAttributeNS(ANDROID_NS, "name"), e);
        for (Path aar : aars) {
            org.w3c.dom.Document lib;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry m = z.getEntry("AndroidManifest.xml");
                if (m == null) continue;
                lib = f.newDocumentBuilder().parse(z.getInputStream(m));
            }
            org.w3c.dom.Element libRoot = lib.getDocumentElement();
            String libPackage = libRoot.getAttribute("package");
            for (org.w3c.dom.Element e : children(libRoot)) {
                if (!e.getTagName().equals("uses-permission") || removed(e)) continue;
                // ${applicationId} is replaced before the duplicate check, and new permissions go
                // before <application>.
                if (permissions.add(e.getAttributeNS(ANDROID_NS, "name").replace("${applicationId}", appPackage)))
                    root.insertBefore(adopt(app, e, appPackage), application);
            }
            org.w3c.dom.NodeList apps = libRoot.getElementsByTagName("application");
            if (apps.getLength() == 0) continue;
            for (org.w3c.dom.Element e : children((org.w3c.dom.Element) apps.item(0))) {
                if (e.getTagName().equals("meta-data") && !removed(e)
                        && components.putIfAbsent("meta-data " + e.getAttributeNS(ANDROID_NS, "name"), e) == null) {
                    // putIfAbsent keeps the first declaration of each meta-data name. Library
                    // meta-data is inserted at the start of <application>.
                    application.insertBefore(adopt(app, e, appPackage), application.getFirstChild());
                }
                if (!COMPONENTS.contains(e.getTagName()) || removed(e)) continue;
                // A relative name is resolved against the library's package and written back in
                // absolute form. Left relative in the app's manifest, it would resolve against the
                // app's package.
                String name = className(libPackage, e.getAttributeNS(ANDROID_NS, "name"));
                org.w3c.dom.Element have = components.get(name);
                if (have == null) {
                    org.w3c.dom.Element copy = adopt(app, e, appPackage);
                    copy.setAttributeNS(ANDROID_NS, "android:name", name);
                    application.appendChild(copy);
                    components.put(name, copy);
                } else {
                    Set<String> names = new HashSet<>();
                    // A child is identified by tag plus android:name. Children without a name,
                    // such as intent-filters, all share one key per tag, so a component that
                    // already has one gets no more of them.
                    for (org.w3c.dom.Element c : children(have)) names.add(c.getTagName() + " " + c.getAttributeNS(ANDROID_NS, "name"));
                    for (org.w3c.dom.Element c : children(e))
                        if (!removed(c) && names.add(c.getTagName() + " " + c.getAttributeNS(ANDROID_NS, "name")))
                            have.appendChild(adopt(app, c, appPackage));
                }
            }
        }
        Files.createDirectories(out.getParent());
        javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        t.transform(new javax.xml.transform.dom.DOMSource(app), new javax.xml.transform.stream.StreamResult(out.toFile()));
    }

    static List<org.w3c.dom.Element> children(org.w3c.dom.Element e) {
        List<org.w3c.dom.Element> list = new ArrayList<>();
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof org.w3c.dom.Element) list.add((org.w3c.dom.Element) n);
        return list;
    }

    static boolean removed(org.w3c.dom.Element e) {
        // This covers both "remove" and "removeAll". A missing attribute yields "" and counts as
        // not removed.
        return e.getAttributeNS(TOOLS_NS, "node").startsWith("remove");
    }

    static String className(String pkg, String name) {
        // Examples with pkg "a.b": ".Foo" becomes "a.b.Foo", "c.Foo" stays as it is, and "Foo"
        // becomes "a.b.Foo".
        return name.startsWith(".") ? pkg + name : name.contains(".") ? name : pkg + "." + name;
    }

    /** A copy of a library element for the app's document: tools: attributes dropped, ${applicationId} set. */
    static org.w3c.dom.Element adopt(org.w3c.dom.Document app, org.w3c.dom.Element e, String appPackage) {
        org.w3c.dom.Element copy = (org.w3c.dom.Element) app.importNode(e, true);
        fixAttributes(copy, appPackage);
        return copy;
    }

    static void fixAttributes(org.w3c.dom.Element e, String appPackage) {
        org.w3c.dom.NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing from the live NamedNodeMap shifts later
        // indices.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            org.w3c.dom.Attr a = (org.w3c.dom.Attr) attrs.item(i);
            // This also drops the xmlns:tools declaration itself.
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS_NS.equals(a.getValue())))
                e.removeAttributeNode(a);
            else if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", appPackage));
        }
        for (org.w3c.dom.Element c : children(e)) fixAttributes(c, appPackage);
    }

    static String manifestPackage(String xml) {
        // Returns null when the manifest tag has no package attribute.
        Matcher m = Pattern.compile("<manifest[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static final class Stats {
        int droppedDirs, droppedFiles, droppedItems, inlinedMacros;
        public String toString() {
            return droppedDirs + " res dirs, " + droppedFiles + " files, " + droppedItems + " values items dropped/changed, "
                    + inlinedMacros + " @macro references inlined";
        }
    }

    /**
     * What aapt v1 + framework-res.apk (API 29) cannot take, and is dropped from the copy:
     *  - resource directories qualified for API > 29 (values-v31, color-v31, ...): they refer to framework
     *    resources that API 29's framework-res lacks (android:attr/lStar, @android:color/system_*);
     *  - in other files, attribute items/values naming android:lStar (API 31) etc.;
     *  - <macro> values (AAPT2 only);
     *  - <dimen>30%</dimen> (rewritten as <item type="dimen">), @macro/ references (inlined);
     *  - @id/x forward references in layouts (rewritten as @+id/x);
     *  - the <id name=".."/> shorthand (rewritten as <item type="id">) and format="" on android: attrs
     *    re-declared in a declare-styleable (removed).
     * After that, whatever framework attribute (or enum value) aapt still reports as unknown, in the app's or a
     * library's files or the manifest copy, is stripped from the copy and aapt is run again
     * (stripUnknownFrameworkAttrs; listed in WORK_DIR/aapt-stripped.txt).
     */
    static final Pattern API_QUAL = Pattern.compile("-v(\\d+)(?:$|-)");
    static final String[] NEW_FRAMEWORK_ATTRS = {"android:lStar", "android:attr/lStar", "?android:attr/lStar"};

    static Path sanitizeTree(Path src, Path dst, Stats st) throws IOException {
        Files.createDirectories(dst);
        // A missing source still yields an empty DST, which is passed to aapt as an -S directory.
        if (!Files.isDirectory(src)) return dst;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(src)) {
            for (Path d : dirs) {
                String dn = d.getFileName().toString();
                Matcher m = API_QUAL.matcher(dn);
                // "values-v31" and "drawable-night-v30" are dropped, while "values-v21" is kept.
                if (m.find() && Integer.parseInt(m.group(1)) > 29) { st.droppedDirs++; continue; }
                Path td = dst.resolve(dn);
                Files.createDirectories(td);
                try (DirectoryStream<Path> fs = Files.newDirectoryStream(d)) {
                    for (Path f : fs) {
                        Path tf = td.resolve(f.getFileName().toString());
                        if (f.toString().endsWith(".xml")) {
                            String s = Files.readString(f);
                            String t = fixXml(s, dn.startsWith("values"), st);
                            if (t == null) { st.droppedFiles++; continue; }
                            Files.writeString(tf, t);
                        } else {
                            Files.copy(f, tf, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        return dst;
    }

    static String fixXml(String s, boolean values, Stats st) {
        String out = inlineMacros(s, st);
        if (values) {
            // <attr name="android:lStar"/> in a declare-styleable -> placeholder app attr "android_lStar": the
            // styleable keeps its index field ColorStateListItem_android_lStar, which androidx.core reads
            out = out.replaceAll("<attr\\s+name=\"android:lStar\"[^>]*/>", "<attr name=\"android_lStar\"/>");
            // <item name="android:lStar">..</item> inside styles: dropped
            Matcher m = Pattern.compile("\\s*<(item)\\s+name=\"android:lStar\"[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL).matcher(out);
            int before = out.length();
            StringBuilder sb = new StringBuilder();
            while (m.find()) { st.droppedItems++; m.appendReplacement(sb, ""); }
            m.appendTail(sb);
            out = sb.toString();
            Matcher mm = Pattern.compile("\\s*<macro\\b.*?</macro>", Pattern.DOTALL).matcher(out);
            sb = new StringBuilder();
            while (mm.find()) { st.droppedItems++; mm.appendReplacement(sb, ""); }
            mm.appendTail(sb);
            out = sb.toString();
            // <dimen name="x">30%</dimen>: aapt v1 takes a fraction only as <item type="dimen">
            out = out.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            // <id name="x"/> shorthand (AAPT2) -> <item type="id" name="x"/>
            out = out.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            out = out.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // <attr format="dimension" name="android:translationX"/>: aapt v1 rejects a format on framework attrs
            Matcher am = Pattern.compile("<attr\\s[^>]*>").matcher(out);
            sb = new StringBuilder();
            while (am.find()) {
                String tag = am.group();
                if (tag.contains("name=\"android:") && tag.contains("format=")) {
                    tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
                    st.droppedItems++;
                }
                // quoteReplacement keeps '$' and '\' in the tag literal.
                am.appendReplacement(sb, Matcher.quoteReplacement(tag));
            }
            am.appendTail(sb);
            out = sb.toString();
        } else {
            // color state lists: android:lStar="..." -> app:lStar="..." (androidx.core's own attr)
            if (out.contains("android:lStar=")) {
                out = out.replace("android:lStar=", "app:lStar=");
                // app:lStar needs the res-auto namespace, which is declared on <selector> when
                // absent.
                if (!out.contains("xmlns:app=")) out = out.replaceFirst("(<selector\\b)", "$1 xmlns:app=\"http://schemas.android.com/apk/res-auto\"");
                st.droppedItems++;
            }
            // forward references to ids declared later in the same layout: aapt v1 wants @+id at first use
            out = out.replace("=\"@id/", "=\"@+id/");
        }
        return out;
    }

    /** name -> value of every <macro> (AAPT2 feature: compile-time text substitution of @macro/name). */
    static final Map<String, String> MACROS = new HashMap<>();

    static void collectMacros(Path resDir) throws IOException {
        if (!Files.isDirectory(resDir)) return;
        try (Stream<Path> s = Files.walk(resDir)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values"))
                    .collect(Collectors.toList())) {
                Matcher m = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL).matcher(Files.readString(f));
                while (m.find()) MACROS.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String inlineMacros(String s, Stats st) {
        if (!s.contains("@macro/")) return s;
        Pattern p = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        // Repeated rounds resolve macros whose values use other macros, up to 10 levels. An
        // undefined macro aborts the build.
        for (int round = 0; round < 10 && s.contains("@macro/"); round++) {
            Matcher m = p.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String v = MACROS.get(m.group(1));
                if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
                st.inlinedMacros++;
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent directory.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
