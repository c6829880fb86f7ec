package ca.dalviro.android.utils;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.BookManifestContent;
import ca.dalviro.android.model.BookSpineContent;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * What opening a book needs from its stored content: the parsed spine and manifest, the reading
 * order, the latest reading position, the page to start at and the table of contents. Page file
 * names are the manifest hrefs (relative to the opf file), as the download stores them. Every
 * method returns a non-null value.
 */
public class BookViewOperations {

    private static final Pattern SRC = Pattern.compile("(\\ssrc\\s*=\\s*)([\"'])(.*?)\\2",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The itemref elements of a stored spine, in order. */
    public static ArrayList<BookSpineContent> parsedSpineContent(String spineContent) {
        ArrayList<BookSpineContent> spine = new ArrayList<>();
        if (spineContent != null) {
            for (Element e : Jsoup.parse(spineContent, "", Parser.xmlParser()).select("itemref")) {
                BookSpineContent item = new BookSpineContent();
                item.setIdref(e.attr("idref"));
                item.setLinear(e.attr("linear"));
                spine.add(item);
            }
        }
        return spine;
    }

    /** The item elements of a stored manifest, in order. */
    public static ArrayList<BookManifestContent> parsedManifestElements(String manifestContent) {
        ArrayList<BookManifestContent> manifest = new ArrayList<>();
        if (manifestContent != null) {
            for (Element e : Jsoup.parse(manifestContent, "", Parser.xmlParser()).select("item")) {
                BookManifestContent item = new BookManifestContent();
                item.setId(e.attr("id"));
                item.setHref(e.attr("href"));
                item.setMediaType(e.attr("media-type"));
                manifest.add(item);
            }
        }
        return manifest;
    }

    /**
     * The spine as file names: orderedChapters the linear pages in reading order, nonLinearLinks
     * the pages marked linear="no", orderedChaptersAll both in spine order.
     */
    public static HashMap<String, ArrayList<String>> getSections(ArrayList<BookSpineContent> spine,
                                                                 ArrayList<BookManifestContent> manifest) {
        HashMap<String, String> hrefById = new HashMap<>();
        for (BookManifestContent item : manifest) {
            hrefById.put(item.getId(), item.getHref());
        }
        ArrayList<String> orderedChapters = new ArrayList<>();
        ArrayList<String> nonLinearLinks = new ArrayList<>();
        ArrayList<String> orderedChaptersAll = new ArrayList<>();
        for (BookSpineContent item : spine) {
            String href = hrefById.get(item.getIdref());
            if (href == null) {
                continue;
            }
            orderedChaptersAll.add(href);
            if ("no".equalsIgnoreCase(item.getLinear())) {
                nonLinearLinks.add(href);
            } else {
                orderedChapters.add(href);
            }
        }
        HashMap<String, ArrayList<String>> sections = new HashMap<>();
        sections.put("orderedChapters", orderedChapters);
        sections.put("nonLinearLinks", nonLinearLinks);
        sections.put("orderedChaptersAll", orderedChaptersAll);
        return sections;
    }

    /**
     * The user's most recent reading history of the book that is not removed; without one, a
     * history at the first chapter.
     */
    public static EPubActivityHistories latestEpubHistory(Books book, HashMap<String, ArrayList<String>> sections) {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        EPubActivityHistories latest = null;
        for (EPubActivityHistories h : DatabaseHelper.getInstance(CSA.getInstance()).getEpubHistoriesForSync(userId)) {
            if (h.getBookId() == book.getBooksId()
                    && !"true".equalsIgnoreCase(h.getSyncIsRemoved()) && h.getChapterId() != null
                    && !h.getChapterId().isEmpty()
                    && (latest == null || compare(h.getTimestamp(), latest.getTimestamp()) >= 0)) {
                latest = h;
            }
        }
        if (latest == null) {
            latest = new EPubActivityHistories();
            latest.setBookId(book.getBooksId());
            latest.setAccountId(CSA.getInstance().mSessionManager.getAccountId());
            ArrayList<String> orderedChapters = sections.get("orderedChapters");
            latest.setChapterId(orderedChapters != null && !orderedChapters.isEmpty() ? orderedChapters.get(0) : "");
        }
        return latest;
    }

    private static int compare(String a, String b) {
        return (a == null ? "" : a).compareTo(b == null ? "" : b);
    }

    /**
     * Resolves a chapter (a file name or link, possibly with a fragment or "../", or a manifest
     * id) to one of the book's pages; an unknown or empty one gives the first chapter.
     */
    public static FileName getFileName(ArrayList<String> orderedChapters, Books book, String chapterIdOrFile) {
        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        String file = null;
        if (chapterIdOrFile != null && !chapterIdOrFile.isEmpty()) {
            String name = chapterIdOrFile;
            if (name.contains("#")) {
                name = name.substring(0, name.indexOf('#'));
            }
            while (name.startsWith("../") || name.startsWith("./")) {
                name = name.substring(name.indexOf('/') + 1);
            }
            if (orderedChapters != null) {
                for (String chapter : orderedChapters) {
                    if (chapter.equals(name) || chapter.endsWith("/" + name)) {
                        file = chapter;
                        break;
                    }
                }
            }
            if (file == null && !name.isEmpty() && db.getCertainBookHtmlPage(book.getBooksId(), name) != null) {
                file = name;
            }
            if (file == null && book.getProductId() != null) {
                HashMap<String, String> content = db.getSpineAndManifestContent(book.getProductId());
                for (BookManifestContent item : parsedManifestElements(content.get("manifestContent"))) {
                    if (chapterIdOrFile.equals(item.getId())) {
                        file = item.getHref();
                        break;
                    }
                }
            }
        }
        if (file == null && orderedChapters != null && !orderedChapters.isEmpty()) {
            file = orderedChapters.get(0);
        }
        FileName fileName = new FileName();
        fileName.setXhtmlFileName(file);
        if (file != null) {
            fileName.setBookHtmlPage(db.getCertainBookHtmlPage(book.getBooksId(), file));
        }
        return fileName;
    }

    public static String getTOCHtmlString(Books book) {
        String toc = BooksOperations.getTOCHtmlString(book);
        return toc != null ? toc : "";
    }

    /**
     * Points each relative src of a page body at the book's file on the device: the src is
     * resolved against the page's folder (relativePathFromOpfFile under the opf folder) and looked
     * up in the book's files; a file not found keeps userUrl plus the resolved path.
     */
    public static String srcEvaluator(String html, String userUrl, String relativePathFromOpfFile,
                                      List<FileNamesWraper> fileNames) {
        if (html == null) {
            return "";
        }
        String folder = relativePathFromOpfFile == null ? "" : relativePathFromOpfFile;
        if (!folder.isEmpty() && !folder.endsWith("/")) {
            folder += "/";
        }
        String base = userUrl == null ? "" : userUrl;
        if (!base.isEmpty() && !base.endsWith("/")) {
            base += "/";
        }
        Matcher m = SRC.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String src = m.group(3);
            String replaced = src;
            if (!src.isEmpty() && !src.startsWith("/") && !src.startsWith("#") && !src.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                String path = normalize(folder + src);
                replaced = base + path;
                if (fileNames != null) {
                    for (FileNamesWraper f : fileNames) {
                        if (f.getFileURLNames() != null && f.getFileURLNames().endsWith("/" + path)) {
                            replaced = "file://" + f.getFileURLNames();
                            break;
                        }
                    }
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + replaced + m.group(2)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Folds "." and ".." segments: "Text/../Images/a.png" gives "Images/a.png". */
    public static String normalize(String path) {
        ArrayList<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
