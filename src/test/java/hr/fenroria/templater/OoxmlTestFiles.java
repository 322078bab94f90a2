package hr.fenroria.templater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Builds OOXML packages for tests, runs them through the library as a user does, and reads them back. */
final class OoxmlTestFiles {
    static final String REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";

    static String rels(String relationships) {
        return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" + relationships + "</Relationships>";
    }

    /** One relationship; type is the last segment of the type URI, an http target is external. */
    static String rel(String id, String type, String target) {
        return "<Relationship Id=\"" + id + "\" Type=\"" + REL + type + "\" Target=\"" + target + "\""
                + (target.startsWith("http") ? " TargetMode=\"External\"" : "") + "/>";
    }

    /** Zips name/content pairs in order; a content is a String (UTF-8) or a byte[]. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Every entry of the zip as UTF-8 text, in zip order. */
    static Map<String, String> unzip(byte[] zip) throws IOException {
        Map<String, String> parts = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                parts.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /** Every entry of the zip as bytes, in zip order. */
    static Map<String, byte[]> unzipBytes(byte[] zip) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                parts.put(e.getName(), in.readAllBytes());
            }
        }
        return parts;
    }

    /** Configuration.factory() → open → process each value → close; returns the output parts. */
    static Map<String, String> fill(String ext, byte[] template, Object... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TemplateDocument doc = Configuration.factory().open(new ByteArrayInputStream(template), ext, out);
        for (Object v : values) doc.process(v);
        doc.close();
        return unzip(out.toByteArray());
    }
}
