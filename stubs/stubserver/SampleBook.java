/*
 * Replacement server standing in for the app's *.example hosts (see ReplacementServer).
 * One sample book: its text files read from stubs/server-data/books/<folder>/, plus the page images
 * (jpg/, jpg_s/, zoom slices jpg_2|4|6/NNNN/MMMM.jpg), the embed images, link icons and media files
 * that its data/*.txt name, all made here, and the zip of the whole tree.
 */
package stubserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class SampleBook {

    static final String BOOK_TXT = "data/book.txt";
    private static final String[] DIGITS = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
    private static final int[] LEVELS = {2, 4, 6};

    final String mRootUrl;   // e.g. http://books.example/lib/SAMPLE001/book/
    final String mHost;      // e.g. books.example
    final String mRootPath;  // e.g. /lib/SAMPLE001/book/
    final String mBookId;    // path segment before "book", the app's book_id for /library/api/*
    String mAccess;          // public, basic or cookie
    final boolean mInList;
    final String mTitle;
    final String mZipName;
    final Map<String, byte[]> mFiles = new TreeMap<>();

    private final Color mAccent;

    SampleBook(String rootUrl, File dir, String access, boolean inList) throws IOException {
        java.net.URI uri = java.net.URI.create(rootUrl);
        mRootUrl = rootUrl;
        mHost = uri.getHost();
        mRootPath = uri.getPath();
        String[] segments = mRootPath.split("/");
        mBookId = segments[segments.length - 2];
        mAccess = access;
        mInList = inList;
        mAccent = Color.getHSBColor((Math.abs(mBookId.hashCode()) % 360) / 360f, 0.45f, 0.85f);
        readTree(dir, "");

        Map<?, ?> book = (Map<?, ?>) MiniJson.parse(text(BOOK_TXT));
        mTitle = (String) book.get("title");
        mZipName = (String) book.get("dl_filename");
        int pages = num(book, "total_page");
        int thumbW = num(book, "thumb_width");
        int thumbH = num(book, "thumb_height");
        int sliceW = num(book, "slice_width");
        int sliceH = num(book, "slice_height");
        for (int p = 1; p <= pages; p++) {
            mFiles.put(String.format("jpg/%04d.jpg", p), encode(page(p, thumbW, thumbH, 1), "jpg"));
            mFiles.put(String.format("jpg_s/%04d.jpg", p), encode(page(p, thumbW, thumbH, 0.5), "jpg"));
            for (int level : LEVELS) {
                slice(p, level, page(p, thumbW, thumbH, level), sliceW, sliceH);
            }
        }
        for (Map<?, ?> embed : list("data/embed.txt")) {
            if (num(embed, "type") == 1) {
                String name = (String) embed.get("file_name");
                mFiles.put("embed/" + name, encode(badge(num(embed, "width"), num(embed, "height")), extension(name)));
            }
        }
        for (Map<?, ?> link : list("data/link.txt")) {
            String icon = (String) link.get("icon");
            if (icon != null && !icon.trim().isEmpty()) {
                mFiles.put("link_icons-sd/" + icon, encode(badge(100, 100), extension(icon)));
            }
        }
        for (Map<?, ?> movie : list("data/movie.txt")) {
            String name = (String) movie.get("name");
            boolean video = num(movie, "type") == 1;
            mFiles.put("movie/" + name + "/" + name + (video ? ".mp4" : ".mp3"), video ? mp4() : mp3());
        }
        buildZip();
    }

    /** Reads a text file of the sample data, dropping the comment lines (#) at its top. */
    static String readData(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        while (text.startsWith("#")) {
            int end = text.indexOf('\n');
            text = end < 0 ? "" : text.substring(end + 1);
        }
        return text;
    }

    private void readTree(File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                readTree(file, prefix + file.getName() + "/");
            } else {
                mFiles.put(prefix + file.getName(), readData(file).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private String text(String path) {
        return new String(mFiles.get(path), StandardCharsets.UTF_8);
    }

    private List<Map<?, ?>> list(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (mFiles.containsKey(path)) {
            for (Object item : (List<?>) MiniJson.parse(text(path))) {
                result.add((Map<?, ?>) item);
            }
        }
        return result;
    }

    private static int num(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
    }

    private static String extension(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return ext.equals("jpeg") ? "jpg" : ext;
    }

    /** Cuts a level-L page into slices of sliceW x sliceH, row by row, edge slices trimmed to the page. */
    private void slice(int page, int level, BufferedImage full, int sliceW, int sliceH) {
        int width = full.getWidth();
        int height = full.getHeight();
        int cols = (width + sliceW - 1) / sliceW;
        int rows = (height + sliceH - 1) / sliceH;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int w = Math.min(sliceW, width - c * sliceW);
                int h = Math.min(sliceH, height - r * sliceH);
                BufferedImage part = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = part.createGraphics();
                g.drawImage(full, -c * sliceW, -r * sliceH, null);
                g.dispose();
                mFiles.put(String.format("jpg_%d/%04d/%04d.jpg", level, page, r * cols + c + 1), encode(part, "jpg"));
            }
        }
    }

    /** A plain page of width x height (times scale) with a coloured band, text lines and the page number. */
    private BufferedImage page(int number, int width, int height, double scale) {
        BufferedImage image = new BufferedImage((int) Math.round(width * scale), (int) Math.round(height * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.scale(scale, scale);
        g.setColor(new Color(250, 250, 245));
        g.fill(new Rectangle2D.Double(0, 0, width, height));
        g.setColor(mAccent);
        g.fill(new Rectangle2D.Double(0, 0, width, height * 0.1));
        g.setColor(new Color(200, 200, 200));
        for (double y = height * 0.7; y < height * 0.93; y += height * 0.05) {
            g.fill(new Rectangle2D.Double(width * 0.1, y, width * 0.8, height * 0.015));
        }
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(1f));
        g.draw(new Rectangle2D.Double(0.5, 0.5, width - 1, height - 1));
        String digits = Integer.toString(number);
        double digitH = height * 0.3;
        double digitW = Math.min(digitH * 0.55, width * 0.8 / digits.length() / 1.3);
        double left = (width - digits.length() * digitW * 1.3 + digitW * 0.3) / 2;
        g.setColor(new Color(40, 40, 40));
        for (char c : digits.toCharArray()) {
            drawDigit(g, DIGITS[c - '0'], left, height * 0.25, digitW, digitH);
            left += digitW * 1.3;
        }
        g.dispose();
        return image;
    }

    private static void drawDigit(Graphics2D g, String segments, double x, double y, double w, double h) {
        double t = w * 0.18;
        double half = h / 2;
        for (char s : segments.toCharArray()) {
            switch (s) {
                case 'a': g.fill(new Rectangle2D.Double(x, y, w, t)); break;
                case 'b': g.fill(new Rectangle2D.Double(x + w - t, y, t, half)); break;
                case 'c': g.fill(new Rectangle2D.Double(x + w - t, y + half, t, half)); break;
                case 'd': g.fill(new Rectangle2D.Double(x, y + h - t, w, t)); break;
                case 'e': g.fill(new Rectangle2D.Double(x, y + half, t, half)); break;
                case 'f': g.fill(new Rectangle2D.Double(x, y, t, half)); break;
                default: g.fill(new Rectangle2D.Double(x, y + half - t / 2, w, t)); break;
            }
        }
    }

    private BufferedImage badge(int width, int height) {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(mAccent.darker());
        g.fill(new Ellipse2D.Double(0, 0, image.getWidth(), image.getHeight()));
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, format, out)) {
                throw new IOException("no image writer for " + format);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** An MP4 file head (ftyp box with an empty mdat); a stand-in with no playable track. */
    private static byte[] mp4() {
        return "\0\0\0\u0018ftypisom\0\0\u0002\0isommp41\0\0\0\u0008mdat".getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Ten silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono). */
    private static byte[] mp3() {
        byte[] data = new byte[417 * 10];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0xC4;
        }
        return data;
    }

    /** Publishes a new download of the book: dl_num one higher in book.txt, the zip rebuilt. */
    synchronized void publishUpdate() throws IOException {
        int next = num((Map<?, ?>) MiniJson.parse(text(BOOK_TXT)), "dl_num") + 1;
        mFiles.put(BOOK_TXT, text(BOOK_TXT).replaceFirst("\"dl_num\"\\s*:\\s*\\d+", "\"dl_num\":" + next)
                .getBytes(StandardCharsets.UTF_8));
        buildZip();
    }

    /**
     * Zips the tree (data/book.txt first) and writes the zip's size into book.txt's dl_size; the zip
     * is rebuilt until the size it states is its own size.
     */
    private void buildZip() throws IOException {
        String bookTxt = text(BOOK_TXT);
        long size = 0;
        byte[] zip = null;
        for (int round = 0; round < 10 && (zip == null || zip.length != size); round++) {
            if (zip != null) {
                size = zip.length;
            }
            mFiles.put(BOOK_TXT, bookTxt.replaceFirst("\"dl_size\"\\s*:\\s*\\d+", "\"dl_size\":" + size).getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
                List<String> names = new ArrayList<>(mFiles.keySet());
                names.remove(BOOK_TXT);
                names.remove(mZipName);
                names.add(0, BOOK_TXT);
                for (String name : names) {
                    zipOut.putNextEntry(new ZipEntry(name));
                    zipOut.write(mFiles.get(name));
                    zipOut.closeEntry();
                }
            }
            zip = out.toByteArray();
        }
        mFiles.put(mZipName, zip);
    }
}
