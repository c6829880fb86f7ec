/*
 * Builds the ShowBookWithHtmlPage model that a reader view needs for one HTML page of a book.
 * getShowBookWithHtmlPage rewrites the page body's src references through
 * BookViewOperations.srcEvaluator, strips wrapping quotes from the account's names and email,
 * escapes single quotes, and copies sections, book ids, the OPF path, table of contents and
 * reading position onto the model. When a page is given, parseCssContent collects the href of each
 * link element in the raw page, matches them against the book's stored style sheets and joins
 * their CSS. didFinishGetCssContent then adds the account's display settings. Without a page,
 * neither CSS nor display settings are set.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.ShowBookWithHtmlPage;
import ca.dalviro.android.utils.BookViewOperations;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShowBookWithHtmlPageAsync {

    /**
     * sections should hold the keys orderedChapters, nonLinearLinks and orderedChaptersAll; a
     * missing key sets null on the model. account and its first name, last name and email must be
     * non-null, because contains is called on each of them.
     */
    public static ShowBookWithHtmlPage getShowBookWithHtmlPage(List<FileNamesWraper> fileNamesWrapper, BookHtmlPages htmlPage,
                                                               String userUrl, HashMap<String, ArrayList<String>> sections,
                                                               Books book, String opfPath, String tableOfContent, int activeChapterId,
                                                               EPubActivityHistories latestActivityHistory, Accounts account) {
        // Stays empty when htmlPage is null, so the model then gets an empty HTML body.
        String htmlContent = "";
        ShowBookWithHtmlPage showBookWithHtmlPage = new ShowBookWithHtmlPage();
        if (htmlPage != null)
            htmlContent = BookViewOperations.srcEvaluator(htmlPage.getBodyContentForTiny(),
                    userUrl, htmlPage.getRelativePathFromOpfFile(), fileNamesWrapper);

        HashMap<String, String> userName = new HashMap<>();
        String firstName = account.getFirstName();
        String lastName = account.getLastName();
        String email = account.getEmail();
        // A value containing a double quote anywhere is treated as wrapped in quotes, and its
        // first and last characters are dropped, so "\"Ann\"" becomes Ann.
        if (firstName.contains("\"")) {
            firstName = firstName.substring(1, firstName.length() - 1);
        }
        if (lastName.contains("\"")) {
            lastName = lastName.substring(1, lastName.length() - 1);
        }
        if (email.contains("\"")) {
            email = email.substring(1, email.length() - 1);
        }
        userName.put("firstName", firstName);
        userName.put("lastName", lastName);
        userName.put("email", email);

        showBookWithHtmlPage.setOrderedChapters(sections.get("orderedChapters"));
        showBookWithHtmlPage.setNonLinearLinks(sections.get("nonLinearLinks"));
        showBookWithHtmlPage.setOrderedChaptersAll(sections.get("orderedChaptersAll"));
        showBookWithHtmlPage.setBookId(book.getBooksId());
        showBookWithHtmlPage.setProductId(book.getProductId());
        showBookWithHtmlPage.setContentOpfFile(opfPath);
        // Every single quote becomes the &apos; entity, so don't becomes don&apos;t; this escaped
        // text is also the text parseCssContent scans for script tags.
        if (htmlContent.contains("'")) {
            htmlContent = htmlContent.replaceAll("'", "&apos;");
        }
        showBookWithHtmlPage.setHtmlContent(htmlContent);
        showBookWithHtmlPage.setTableOfContent(tableOfContent);
        showBookWithHtmlPage.setUserUrl(userUrl);
        showBookWithHtmlPage.setActiveChapterIndex(activeChapterId);
        showBookWithHtmlPage.setTitle(book.getTitle());
        showBookWithHtmlPage.setUserName(userName);
        showBookWithHtmlPage.setPositionData(latestActivityHistory);

        // CSS and the account's display settings are filled in only when a page exists.
        if (htmlPage != null) {
            parseCssContent(htmlPage.getContent(), showBookWithHtmlPage, book, htmlContent, account, tableOfContent);
        }
        return showBookWithHtmlPage;
    }

    /**
     * htmlContent is the raw page from getContent and is used to find link elements;
     * truncatedHtmlContent is the processed body and is used only to detect a script tag.
     */
    private static void parseCssContent(String htmlContent, ShowBookWithHtmlPage showBookWithHtmlPage, Books book,
                                        String truncatedHtmlContent, Accounts account, String tableOfContent) {

        String cssHref = null;
        ArrayList<String> cssReferences = new ArrayList<>();
        ArrayList<BookStyleSheets> references = new ArrayList<>();
        boolean hasScripts = false;

        if (truncatedHtmlContent.contains("<script")) {
            hasScripts = true;
        }

        if (htmlContent.contains("<link")) {
            Pattern p = Pattern.compile("<link");
            Matcher m = p.matcher(htmlContent);
            while (m.find()) {
                try {
                    InputStream is = new ByteArrayInputStream(htmlContent.getBytes());
                    DocumentBuilder builder = newDocumentBuilder();
                    // The raw page must be well-formed XML for this DOM parse; a parse error is
                    // caught below and only printed, so such a page contributes no style sheet
                    // references.
                    Document doc = builder.parse(is);
                    doc.getDocumentElement().normalize();
                    NodeList nList = doc.getElementsByTagName("link");
                    for (int temp = 0; temp < nList.getLength(); temp++) {
                        Node nNode = nList.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;
                            // DOM getAttribute returns an empty string, not null, for a link
                            // without an href.
                            cssHref = eElement.getAttribute("href");
                            cssReferences.add(cssHref);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Each href is compared with each stored sheet title three ways: exact, with every ".."
        // removed, and with every "../" removed. For "../Styles/main.css" these give
        // "/Styles/main.css" and "Styles/main.css", so a title of either form matches.
        List<BookStyleSheets> styleSheets = DatabaseHelper.getInstance(CSA.getInstance())
                .getAllStyleSheetsForBook(book.getBooksId());
        for (String s : cssReferences) {
            for (BookStyleSheets sheet : styleSheets) {
                if (s != null) {
                    if (sheet.getTitle().equals(s) ||
                            sheet.getTitle().equals(s.replace("..", ""))
                            || sheet.getTitle().equals(s.replace("../", ""))) {
                        references.add(sheet);
                    }
                }
            }
        }

        String cssContent = "";
        // A sheet's modified content is preferred over its original. cssContent holds every matched
        // sheet in link order, and stays "" when no sheet matched.
        for (BookStyleSheets bookStyleSheets : references) {
            String modifiedCssContent = bookStyleSheets.getModifiedContent();
            if (modifiedCssContent == null) {
                cssContent += bookStyleSheets.getOriginalContent();
            } else {
                cssContent += modifiedCssContent;
            }
        }

        // hasScripts reflects only the processed body, not the raw page.
        if (hasScripts) {
            showBookWithHtmlPage.setHasScripts(true);
        } else {
            showBookWithHtmlPage.setHasScripts(false);
        }

        didFinishGetCssContent(cssContent, showBookWithHtmlPage, account, tableOfContent);
    }

    /**
     * Asks the factory to turn off external general entities, external parameter entities and
     * external DTD loading, and turns off entity expansion before the builder is made.
     */
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * A feature the parser rejects is printed and skipped, and the builder is still returned.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the merged CSS and the account's page view, font, colour and panel width settings
     * onto the model. The table of contents is set again with the same value the caller already
     * set.
     */
    private static void didFinishGetCssContent(String cssContent, ShowBookWithHtmlPage showBookWithHtmlPage,
                                               Accounts account, String tableOfContent) {
        showBookWithHtmlPage.setCssContent(cssContent);
        showBookWithHtmlPage.setPageView(account.getPageView());
        showBookWithHtmlPage.setFontSize(account.getFontSize());
        showBookWithHtmlPage.setBackgroundColor(account.getBackgroundColor());
        showBookWithHtmlPage.setFontColor(account.getFontColor());
        showBookWithHtmlPage.setReferenceMapWidth(account.getReferenceMapWidth());

        showBookWithHtmlPage.setTableOfContentWidth(account.getTableOfContentWidth());
        showBookWithHtmlPage.setSearchResultWidth(account.getSearchResultWidth());

        showBookWithHtmlPage.setTableOfContent(tableOfContent);
    }

}
