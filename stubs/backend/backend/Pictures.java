/*
 * Stand-in for the app's own backend server, which can't be had: this part makes the placeholder
 * pictures (solid shapes drawn with java.awt, served as PNG), keeps uploaded files in memory and
 * parses multipart/form-data upload bodies.
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

final class Pictures {
    static final int MAX_SIDE = 4000;

    /** Generated placeholders, keyed by name, size and colour (they never change). */
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();
    /** Uploaded files by stored name (e.g. "u3.jpg"). */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger uploadSeq = new AtomicInteger();

    /**
     * A PNG of w x h for the given name: a background colour (from hex "rrggbb", or derived from the
     * name), a lighter disc in the middle and a darker frame. Tall pictures (h > 2w) get alternating
     * bands, one per w pixels, each with its own disc, so slices of them look different.
     */
    byte[] placeholder(String name, int w, int h, String hex) throws IOException {
        w = Math.max(1, Math.min(MAX_SIDE, w));
        h = Math.max(1, Math.min(MAX_SIDE, h));
        String key = name + "|" + w + "x" + h + "|" + hex;
        byte[] cached = pngCache.get(key);
        if (cached != null) {
            return cached;
        }
        Color base = parseColor(hex);
        if (base == null) {
            float hue = (name.hashCode() & 0xffff) / 65536f;
            base = Color.getHSBColor(hue, 0.45f, 0.85f);
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int band = h > 2 * w ? w : h;
        for (int y = 0, i = 0; y < h; y += band, i++) {
            g.setColor(i % 2 == 0 ? base : base.darker());
            g.fillRect(0, y, w, band);
            int d = Math.min(w, band) / 2;
            g.setColor(blend(base, Color.WHITE, 0.55f));
            g.fillOval((w - d) / 2, y + (band - d) / 2, d, d);
        }
        g.setColor(base.darker().darker());
        int frame = Math.max(1, Math.min(w, h) / 40);
        for (int i = 0; i < frame; i++) {
            g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] png = out.toByteArray();
        if (pngCache.size() < 2000) {
            pngCache.put(key, png);
        }
        return png;
    }

    private static Color parseColor(String hex) {
        if (hex == null || !hex.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        return new Color(Integer.parseInt(hex, 16));
    }

    private static Color blend(Color a, Color b, float t) {
        return new Color(Math.round(a.getRed() + (b.getRed() - a.getRed()) * t),
                Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }

    /** Stores an uploaded file and returns the name under which it is served back. */
    String store(String fileName, byte[] content) {
        String ext = "bin";
        String lower = fileName == null ? "" : fileName.toLowerCase();
        int dot = lower.lastIndexOf('.');
        if (dot >= 0 && lower.substring(dot + 1).matches("[a-z0-9]{1,5}")) {
            ext = lower.substring(dot + 1);
        } else if (startsWith(content, new byte[]{(byte) 0x89, 'P', 'N', 'G'})) {
            ext = "png";
        } else if (startsWith(content, new byte[]{(byte) 0xff, (byte) 0xd8})) {
            ext = "jpg";
        }
        String name = "u" + uploadSeq.incrementAndGet() + "." + ext;
        uploads.put(name, content);
        return name;
    }

    byte[] upload(String name) {
        return uploads.get(name);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "application/octet-stream";
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /**
     * Finds the part with the given form name in a multipart/form-data body, or null. A plain
     * split on the boundary: "--boundary" lines separate parts, each being headers, a blank line
     * and the content, which ends with CRLF before the next boundary.
     */
    static Part findPart(String contentType, byte[] body, String wanted) {
        String boundary = null;
        for (String p : contentType == null ? new String[0] : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing boundary
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int contentStart = headerEnd + 4;
                int contentEnd = next;
                if (contentEnd >= 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                    contentEnd -= 2;
                }
                Part part = new Part();
                part.name = headerParam(headers, "name");
                part.fileName = headerParam(headers, "filename");
                if (wanted.equals(part.name) && contentEnd >= contentStart) {
                    part.content = new byte[contentEnd - contentStart];
                    System.arraycopy(body, contentStart, part.content, 0, part.content.length);
                    return part;
                }
            }
            pos = next;
        }
        return null;
    }

    /** The value of name="..." (or filename="...") in the part's Content-Disposition header. */
    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(key + "=")) {
                    return p.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
