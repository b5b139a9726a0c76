/*
 * Reads a committed R.java and keeps resource ids in line with it, in one of three modes picked by
 * a[0]. parse turns an R.java into a type to name to id map. "public" joins that map with the
 * names that defined finds under a res directory and writes a public.xml pinning each matched
 * resource to its committed id. "verify" parses a second, generated R.java and counts committed
 * ids that match, differ or are absent, and exits with status 1 when any differ. "unaar" unpacks
 * .aar files and merges their jars into one classes directory.
 */
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * java tools/RTool.java public   <committed R.java> <res dir> <out public.xml>
 * java tools/RTool.java verify   <committed R.java> <aapt-generated R.java>
 * java tools/RTool.java unaar    <dir of .aar files> <unpack dir> <classes dir>
 */
public class RTool {
    /**
     * Group 1 is the resource type, such as "string"; parse files every later field under it until
     * the next class header.
     */
    static final Pattern CLASS = Pattern.compile("public static final class (\\w+)\\s*\\{");
    /**
     * Only int fields with a hex or decimal literal match, so int[] fields are skipped; "public
     * static final int app_name = 0x7f0e001b;" gives the name app_name and the value "0x7f0e001b".
     */
    static final Pattern FIELD = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+);");

    /** type -> (name -> id) ; styleable is skipped */
    static Map<String, Map<String, Long>> parse(Path r) throws Exception {
        // Sorted maps make public.xml and the verify mismatch lines come out in alphabetical order
        // of type, then name.
        Map<String, Map<String, Long>> out = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = FIELD.matcher(line);
            // Fields seen before any class header have no type and are dropped; styleable ints are
            // attribute indexes, not resource ids.
            if (f.find() && type != null && !type.equals("styleable")) {
                String v = f.group(2);
                // "0x7f0e001b" is read as hex and becomes 2131623963; decimal values such as -1
                // are parsed as they stand. A repeated name keeps its last value.
                long id = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                out.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), id);
            }
        }
        return out;
    }

    /** unzip every *.aar of dir a[1] into a[2]/<name>/, and its classes.jar + libs/*.jar into a[3] */
    static void unaar(String[] a) throws Exception {
        Path outRoot = Paths.get(a[2]), classes = Paths.get(a[3]);
        List<Path> aars;
        // Sorted by file name; since classes are copied with REPLACE_EXISTING, the last AAR in
        // that order wins a clash in the classes directory.
        try (Stream<Path> s = Files.list(Paths.get(a[1]))) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String n = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = outRoot.resolve(n);
            // A null tag keeps every entry of the AAR itself, manifest included.
            unzip(Files.newInputStream(aar), dir, null);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            // The non-null tag makes unzip skip each jar's META-INF/MANIFEST.MF.
            for (Path j : jars) unzip(Files.newInputStream(j), classes, n);
        }
        System.out.println("RTool: unpacked " + aars.size() + " AARs");
    }

    static void unzip(java.io.InputStream in, Path dest, String tag) throws Exception {
        try (var z = new java.util.zip.ZipInputStream(in)) {
            for (var e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as "../x", is skipped.
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                if (tag != null && e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // Parent folders are created here because an archive need not list directory
                // entries.
                Files.createDirectories(out.getParent());
                Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** (type, R field name) -> resource name, for every resource that the res dir defines */
    static Map<String, String> defined(Path res) throws Exception {
        // Keys look like "string/app_name" or "style/Theme_App" and map to the resource name as
        // written in res.
        Map<String, String> out = new HashMap<>();
        Pattern item = Pattern.compile("<(string|color|dimen|style|attr|bool|integer|array|string-array|integer-array|plurals|item)\\b([^>]*)>");
        Pattern name = Pattern.compile("name=\"([^\"]+)\""), type = Pattern.compile("type=\"([^\"]+)\"");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            // Only the folder name before the first '-' is kept, so "values-zh" and
            // "drawable-hdpi" become "values" and "drawable".
            String dir = f.getParent().getFileName().toString().split("-")[0], file = f.getFileName().toString();
            // Outside values, the folder is the type and the file name up to its first dot is the
            // name, so "drawable/ic_play.9.png" gives "drawable/ic_play".
            if (!dir.equals("values")) { String n = file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.')); out.put(dir + "/" + n, n); continue; }
            Matcher m = item.matcher(Files.readString(f));
            while (m.find()) {
                Matcher n = name.matcher(m.group(2)), t = type.matcher(m.group(2));
                if (!n.find()) continue;
                // Any tag ending in "array" counts as array; an item counts as its type attribute,
                // and one without it (such as a style's item) gives null and is skipped.
                String ty = m.group(1).endsWith("array") ? "array" : m.group(1).equals("item") ? (t.find() ? t.group(1) : null) : m.group(1);
                // Dots become underscores to match the R field name, so "Theme.App" is stored
                // under "style/Theme_App".
                if (ty != null && !n.group(1).startsWith("android:")) out.put(ty + "/" + n.group(1).replace('.', '_'), n.group(1));
            }
        }
        return out;
    }

    public static void main(String[] a) throws Exception {
        // Checked before parse, because in this mode a[1] is a folder of AARs, not an R.java.
        if (a[0].equals("unaar")) { unaar(a); return; }
        Map<String, Map<String, Long>> r = parse(Paths.get(a[1]));
        if (a[0].equals("public")) {
            Map<String, String> declared = defined(Paths.get(a[2]));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            // aapt1 reads values/ before the layouts' @+id/..., so declare the ids here
            for (String id : r.getOrDefault("id", Map.of()).keySet())
                sb.append(String.format("    <item type=\"id\" name=\"%s\" />%n", id));
            int n = 0;
            for (var t : r.entrySet())
                for (var e : t.getValue().entrySet()) {
                    // Ids were declared just above, so their own name is used; other committed
                    // names that res no longer defines are left out of public.xml.
                    String res = t.getKey().equals("id") ? e.getKey() : declared.get(t.getKey() + "/" + e.getKey());
                    if (res == null) continue;
                    n++;
                    // The id is written as eight hex digits, as in 0x7f0e001b.
                    sb.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", t.getKey(), res, e.getValue()));
                }
            sb.append("</resources>\n");
            Files.createDirectories(Paths.get(a[3]).getParent());
            Files.writeString(Paths.get(a[3]), sb.toString());
            System.out.println("RTool: " + n + " committed ids pinned in public.xml");
        } else if (a[0].equals("verify")) {
            // every committed name that aapt generated (i.e. that res/ defines) must have the committed id
            Map<String, Map<String, Long>> got = parse(Paths.get(a[2]));
            int bad = 0, ok = 0, undefined = 0;
            for (var t : r.entrySet())
                for (var e : t.getValue().entrySet()) {
                    // A committed name absent from the generated R.java counts as undefined, not
                    // as a mismatch.
                    Long g = got.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
                    if (g == null) undefined++;
                    else if (!e.getValue().equals(g)) { bad++; System.err.printf("R mismatch %s.%s committed=0x%08x aapt=0x%08x%n", t.getKey(), e.getKey(), e.getValue(), g); }
                    else ok++;
                }
            System.out.println("RTool: " + ok + " committed ids match aapt, " + bad + " differ, " + undefined + " not defined in res/");
            // Only differing ids fail the run; undefined names are reported but still exit
            // normally.
            if (bad > 0) System.exit(1);
        }
    }
}
