/*
 * Prepares a chapter for display and packs the result as JSON. getChapterDataBridge maps a
 * requested file name to its chapter page via BookViewOperations.getFileName, then rewrites the
 * page body's src references against the user URL. It also collects CSS for the stylesheets the
 * page links to and records whether the body contains a script, with the folder path to use when
 * it does. didFinishGetCssContent then turns the ChapterDataModel into a JsonObject. Stylesheet
 * text comes from the app database through DatabaseHelper, matched by title against each link's
 * href.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ChapterDataModel;
import ca.dalviro.android.model.FileName;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.utils.BookViewOperations;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetChapterDataAsync {

    /**
     * Returns null when no page record or xhtml name is found for fileName; otherwise the model
     * carries HTML, CSS, the script flag and a file path.
     */
    public static ChapterDataModel getChapterDataBridge(String fileName, String userUrl,
                                                        String path, HashMap<String,
                                                                ArrayList<String>> tableOfContentMap,
                                                        Books books, List<FileNamesWraper> fileNames)   {

        ArrayList<String> orderedChapters = tableOfContentMap.get("orderedChapters");
        FileName files =
                BookViewOperations.getFileName(orderedChapters, books, fileName);
        final String xhtmlFileName = files.getXhtmlFileName();
        BookHtmlPages bookHtmlPages = files.getBookHtmlPage();

        int activeChapterIndex = 0;

        // The chapter index is the name's position in orderedChapters, so ["a","b","c"] with "b"
        // gives 1. A name not in the list falls back to 0.
        if (orderedChapters.contains(xhtmlFileName)) {
            activeChapterIndex = orderedChapters.indexOf(xhtmlFileName);
        }

        ChapterDataModel chapterData = changePageWithBookHTMLPage(bookHtmlPages, userUrl, activeChapterIndex,
                xhtmlFileName, fileNames, books);
        if (chapterData != null) {
            // Only chapters with scripts get a folder path: path plus "/" plus the page's relative
            // OPF path, or just path plus "/" when that is null or empty. Every space is then
            // removed, so "/data/My Book/OEBPS" becomes "/data/MyBook/OEBPS". Chapters without
            // scripts get "".
            if (chapterData.getHasScripts().equals("1")) {
                String filePath = "";
                if (bookHtmlPages.getRelativePathFromOpfFile()!= null
                        && bookHtmlPages.getRelativePathFromOpfFile().length() > 0) {
                    filePath = path + "/" + bookHtmlPages.getRelativePathFromOpfFile();
                }
                else {
                    filePath = path + "/";
                }
                if (filePath.contains(" "))
                    filePath = filePath.replaceAll(" ", "");

                chapterData.setFilePath(filePath);

            } else {
                chapterData.setFilePath("");
            }
        }
        else {
            chapterData = null;
        }

        return chapterData;
    }

    /**
     * srcEvaluator rewrites the body's src references using the user URL, the page's relative OPF
     * path and the file-name list. The result is both stored as HTML and scanned for scripts.
     */
    private static ChapterDataModel changePageWithBookHTMLPage(BookHtmlPages bookHtmlPage, String userURL,
                                                 int activeChapterIndex, String newFileName,
                                                               List<FileNamesWraper> fileNames,
                                                               Books books) {
        if (bookHtmlPage != null && newFileName != null)   {
            String newText = BookViewOperations.srcEvaluator(bookHtmlPage.getBodyContentForTiny(),
                    userURL,bookHtmlPage.getRelativePathFromOpfFile(), fileNames);
            ChapterDataModel chapterData = new ChapterDataModel();
            // Only the stored HTML has its quotes replaced. parseCssContent is given newText with
            // the quotes unchanged.
            chapterData.setHtmlContent(newText.contains("'") ? newText.replaceAll("'", "&apos;")
                    : newText);
            chapterData.setUserUrl(userURL);
            chapterData.setActiveChapterIndex(activeChapterIndex);
            chapterData.setNewFileName(newFileName);

            // Fills the CSS text and the script flag from the page's full content (for link tags)
            // and the rewritten body (for scripts).
            parseCssContent(bookHtmlPage.getContent(), chapterData, books, newText);
            return chapterData;
        }
        return null;
    }

    /**
     * Turns off external general and parameter entities, external DTD loading and entity
     * expansion. A parser that rejects one feature prints the error, and the remaining features
     * are still set.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * The script check is a case-sensitive search for "<script" in the rewritten body, so
     * "<SCRIPT" is not counted.
     */
    private static void parseCssContent(String requestContent, ChapterDataModel chapterData,
                                      Books book, String html) {

        String cssContent = "";
        ArrayList<String> cssHrefs = new ArrayList<>();
        ArrayList<BookStyleSheets> bookStyleSheetsArray = new ArrayList<>();
        String hasScript = "0";
        if (html != null) {
            if (html.contains("<script")) {
                hasScript = "1";
            }
        }

        if (requestContent != null) {
            if (requestContent.contains("<link")) {
                Pattern pattern = Pattern.compile("<link");
                Matcher matcher = pattern.matcher(requestContent);
                // Each pass parses the whole of requestContent as XML and adds every link
                // element's href. Content that is not well-formed XML throws inside the try, so
                // that pass adds nothing. getBytes uses the platform default charset.
                while (matcher.find()) {
                    try {
                        InputStream is = new ByteArrayInputStream(requestContent.getBytes());
                        Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(is);
                        NodeList nList = doc.getElementsByTagName("link");
                        for (int i = 0; i < nList.getLength(); i++) {

                            Node nNode = nList.item(i);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element eElement = (Element) nNode;
                                String link = eElement.getAttribute("href");

                                cssHrefs.add(link);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // book must be non-null; all of its stylesheets are loaded once and compared against every
        // href.
        List<BookStyleSheets> bookStyleSheets =
                DatabaseHelper.getInstance(CSA.getInstance())
                        .getAllStyleSheetsForBook(book.getBooksId());
        for (String cssHref : cssHrefs) {
            for (BookStyleSheets bookStyle : bookStyleSheets) {
                if (cssHref != null) {
                    // A stylesheet matches when its title equals the href, the href with every
                    // ".." removed, or the href with every "../" removed. "../Styles/a.css"
                    // becomes "/Styles/a.css" and "Styles/a.css", so a title "Styles/a.css"
                    // matches through the third form.
                    if (bookStyle.getTitle().equals(cssHref)
                            || bookStyle.getTitle().equals(cssHref.replace("..", ""))
                            || bookStyle.getTitle().equals(cssHref.replace("../", ""))) {

                        bookStyleSheetsArray.add(bookStyle);
                    }
                }
            }
        }
        // Each matched stylesheet is appended in link order. Modified content wins over original.
        // With no match, the result is "".
        for (BookStyleSheets bookStyle : bookStyleSheetsArray) {
            if (bookStyle.getModifiedContent() == null) {
                cssContent += bookStyle.getOriginalContent();
            }
            else cssContent += bookStyle.getModifiedContent();
        }
        if (hasScript.equals("1")) {
            chapterData.setHasScripts("1");
        }
        else {
            chapterData.setHasScripts("0");
        }
        chapterData.setCssContent(cssContent);
    }
    /**
     * A null model gives an empty JSON object. htmlContent must be non-null. Apostrophes were
     * already turned into "&apos;" when stored, which contains no "'", so "it's" stays "it&apos;s"
     * here.
     */
    public static JsonObject didFinishGetCssContent(ChapterDataModel chapterData) {
        if (chapterData == null) {
            return new JsonObject();
        }
        JsonObject resultJSON = new JsonObject();
        resultJSON.addProperty("userUrl", chapterData.getUserUrl());
        resultJSON.addProperty("filePath", chapterData.getFilePath());
        resultJSON.addProperty("cssContent", chapterData.getCssContent());
        resultJSON.addProperty("newFileName", chapterData.getNewFileName());
        resultJSON.addProperty("activeChapterIndex", chapterData.getActiveChapterIndex());
        resultJSON.addProperty("hasScripts", chapterData.getHasScripts());
        String htmlContent = chapterData.getHtmlContent();
        resultJSON.addProperty("htmlContent",
                htmlContent.contains("'") ? htmlContent.replaceAll("'", "&apos;") : htmlContent);

        return resultJSON;
    }

}
