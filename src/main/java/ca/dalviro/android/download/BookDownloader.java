/*
 * Downloads a book's EPUB through the REST service, writes it to disk while posting Download
 * progress events, unpacks it into a folder named after the modified title and fills the database
 * from the unpacked files. downloadAndStore runs the steps in a fixed order: writeToFile (which
 * calls postProgress), then the unzip, then storeContent, which calls tocNav for the navigation
 * document and read for each file. The order matters because storeContent reads only what the
 * unzip has just written. An exception at any step skips the later steps, is logged and becomes an
 * ErrorMessageEvent, and still reaches the subscriber.
 */
package ca.dalviro.android.download;

import android.net.Uri;

import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.search.ContentChaptersOperations;
import ca.dalviro.android.utils.BookViewOperations;

import io.reactivex.Completable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Downloads a book's EPUB to <externalFilesDir>/<Title_>.epub (progress as Download events),
 * unpacks it to <externalFilesDir>/<Title_>/ and stores its content where the reader and the
 * search read it: content info, spine and manifest, one page per (X)HTML file, one row per style
 * sheet and the table of contents. A failure is posted as an ErrorMessageEvent.
 */
public class BookDownloader {

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private BookDownloader() {
    }

    /** Work runs on subscription. */
    public static Completable downloadAndStore(final Books book) {
        // fromAction does nothing until subscription, and each new subscription repeats the whole
        // download and store.
        return Completable.fromAction(() -> {
            String title = BooksOperations.titleModification(book.getTitle());
            File filesDir = CSA.getInstance().getExternalFilesDir(null);
            File epub = new File(filesDir, title + BooksOperations.EXTENSION);

            // execute() runs the call synchronously on the subscribing thread, so that thread
            // blocks until the response headers arrive.
            Response<ResponseBody> response = RestClient.getInstance().service.downloadBook(book.getProductId()).execute();
            // A non-2xx status or an empty body stops the work before the EPUB file is opened, and
            // the status code goes into the message.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Download of book " + book.getBooksId() + " failed: HTTP " + response.code());
            }
            writeToFile(response.body(), epub, book);

            File folder = new File(filesDir, title);
            // The old unpacked folder is removed first, so files from an earlier copy of the book
            // cannot mix with the new ones.
            BooksOperations.deleteBookFromStorage(folder);
            ZipFile zipFile = new ZipFile(epub);
            // The ZipFile is closed in the finally block even when unzipping throws.
            try {
                BooksOperations.unzipBook(zipFile, folder.getPath() + File.separator);
            } finally {
                zipFile.close();
            }
            storeContent(book, folder);
        }).doOnError(e -> {
            Timber.e(e);
            EventBus.getDefault().post(new ErrorMessageEvent(
                    CSA.getInstance().getString(R.string.book_not_downloaded)));
        });
    }

    private static void writeToFile(ResponseBody body, File file, Books book) throws IOException {
        // ResponseBody.contentLength() is -1 when the length is unknown, so the book's stored file
        // size is used then. If both are 0 or less, progress stays at 0 until the final 100.
        long total = body.contentLength() > 0 ? body.contentLength() : book.getFileSize();
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            // The body is copied in 8 KB chunks, and a progress percentage is worked out after
            // each chunk.
            byte[] buffer = new byte[8192];
            long received = 0;
            int lastProgress = -1;
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                received += length;
                // Worked example with total 1,000,000: after 500,000 bytes, 500,000*100/1,000,000
                // = 50. The value is capped at 99, so 100 is only ever sent after the stream ends,
                // even if the real size exceeds total.
                int progress = total > 0 ? (int) Math.min(99, received * 100 / total) : 0;
                // An event is posted only when the percentage changes, so at most about 101 events
                // go out rather than one for every chunk.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    postProgress(book, progress);
                }
            }
            // 100 is sent once the copy is complete, whether or not total was known or right.
            postProgress(book, 100);
        } finally {
            out.close();
            in.close();
        }
    }

    private static void postProgress(Books book, int progress) {
        // Each update is a new Download object carrying the book id and the percentage.
        Download download = new Download();
        download.setBookId(book.getBooksId());
        download.setProgress(progress);
        EventBus.getDefault().post(download);
    }

    /**
     * Reads the opf that META-INF/container.xml names and stores the book's content. The opf path
     * is the opf's folder relative to the book folder ("OEBPS/"); page file names and style sheet
     * titles are the manifest hrefs, relative to that folder.
     */
    private static void storeContent(Books book, File folder) throws IOException {
        // container.xml is parsed with the XML parser. The first rootfile element's full-path
        // names the opf, relative to the book folder.
        Document container = Jsoup.parse(read(new File(folder, "META-INF/container.xml")), "", Parser.xmlParser());
        Element rootFile = container.selectFirst("rootfile");
        if (rootFile == null) {
            throw new IOException("No rootfile in META-INF/container.xml");
        }
        String opfFile = rootFile.attr("full-path");
        // Worked example: "OEBPS/content.opf" gives "OEBPS/". A bare "content.opf" gives "", so
        // the opf folder is then the book folder itself.
        String opfPath = opfFile.contains("/") ? opfFile.substring(0, opfFile.lastIndexOf('/') + 1) : "";
        File opfFolder = new File(folder, opfPath);

        Document opf = Jsoup.parse(read(new File(folder, opfFile)), "", Parser.xmlParser());
        Element manifest = opf.selectFirst("manifest");
        Element spine = opf.selectFirst("spine");
        if (manifest == null || spine == null) {
            throw new IOException("No manifest or spine in " + opfFile);
        }

        DatabaseHelper db = DatabaseHelper.getInstance(CSA.getInstance());
        int bookId = book.getBooksId();
        // This book's earlier content rows are deleted before the new ones are added, so a second
        // download does not duplicate pages or style sheets.
        db.deleteBookContent(bookId);

        String tocFile = "";
        String tocHtml = "";
        // Manifest items are handled in document order. Hrefs are URL-encoded, so only the file
        // path is decoded with Uri.decode (for example "%20" becomes a space). The stored file
        // names keep the href as written.
        for (Element item : manifest.select("item")) {
            String href = item.attr("href");
            String mediaType = item.attr("media-type");
            File file = new File(opfFolder, Uri.decode(href));
            if (mediaType.equals("application/xhtml+xml") || mediaType.equals("text/html")) {
                String content = read(file);
                // The page is parsed a second time as HTML for its title, body and text. Pretty
                // printing is turned off so the body HTML keeps the file's own whitespace.
                Document page = Jsoup.parse(content);
                page.outputSettings().prettyPrint(false);
                BookHtmlPages htmlPage = new BookHtmlPages();
                htmlPage.setBookId(bookId);
                htmlPage.setFileName(href);
                // Worked example: opfPath "OEBPS/" and href "Text/ch1.xhtml" give
                // "OEBPS/Text/ch1.xhtml" as the full file name, and "Text/" as the relative path
                // on the next line.
                htmlPage.setFullFileName(opfPath + href);
                htmlPage.setRelativePathFromOpfFile(href.contains("/") ? href.substring(0, href.lastIndexOf('/') + 1) : "");
                htmlPage.setHtmlPageTitle(page.title());
                htmlPage.setContent(content);
                htmlPage.setBodyContent(page.body().html());
                htmlPage.setBodyContentForTiny(page.body().html());
                // The body's plain text, without tags, is stored beside the HTML.
                htmlPage.setBodyContentWithout(page.body().text());
                db.addBookHtmlPage(htmlPage);

                // properties is a space-separated list. Padding it with spaces matches "nav" only
                // as a whole token; for example "nav scripted" matches and "navigation" does not.
                // If several items carry nav, the last one wins.
                if ((" " + item.attr("properties") + " ").contains(" nav ")) {
                    tocFile = href;
                    tocHtml = tocNav(page, htmlPage.getRelativePathFromOpfFile());
                }
            } else if (mediaType.equals("text/css")) {
                BookStyleSheets sheet = new BookStyleSheets();
                sheet.setBookId(bookId);
                sheet.setTitle(href);
                sheet.setFilepath(file.getAbsolutePath());
                sheet.setOriginalContent(read(file));
                db.addStyleSheet(sheet);
            }
        }

        // These are saved once, after the loop. tocFile and tocHtml stay "" when no manifest item
        // has the nav property, and extractTocTree then receives "".
        db.saveBookContentInfo(bookId, book.getProductId(), opfPath, tocFile, tocHtml, spine.outerHtml(), manifest.outerHtml());
        db.saveTOC(bookId, ContentChaptersOperations.extractTocTree(tocHtml, book));
    }

    /**
     * The navigation document's table of contents: its nav epub:type="toc", else its first nav.
     * Its links, relative to the navigation document's folder (folder, from the opf folder), are
     * made relative to the opf folder, as the pages' file names are.
     */
    private static String tocNav(Document page, String folder) {
        // The nav whose epub:type is "toc" is preferred over the other nav elements (landmarks,
        // page lists) that a navigation document may hold.
        Element toc = page.selectFirst("nav[epub:type=toc]");
        if (toc == null) {
            toc = page.selectFirst("nav");
        }
        if (toc == null) {
            return "";
        }
        for (Element link : toc.select("a[href]")) {
            String href = link.attr("href");
            // Fragment-only links ("#s2") and links with a colon (a scheme such as "http:") are
            // left as they are. Nothing changes when the navigation document sits in the opf
            // folder itself (folder ""). Example: folder "Text/" and href "ch1.xhtml#s2" are
            // joined to "Text/ch1.xhtml#s2" before normalize.
            if (!folder.isEmpty() && !href.startsWith("#") && !href.contains(":")) {
                link.attr("href", BookViewOperations.normalize(folder + href));
            }
        }
        // The links are rewritten only in this parsed copy. The page row was already filled from
        // the original text, so the stored page keeps its own links.
        return toc.outerHtml();
    }

    private static String read(File file) throws IOException {
        // The whole file is read into memory as UTF-8, and try-with-resources closes the source
        // even if reading fails.
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readUtf8();
        }
    }
}
