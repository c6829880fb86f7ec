/*
 * Turns a table-of-contents HTML fragment into a tree of TreeItem nodes and flattens such a tree
 * into a list. extractTree cuts each <li> out of the text and reads its first link's href and
 * title. It recurses into a nested <ol> at one greater depth unless that list contains "hidden",
 * in which case the nested link's href is appended to the parent's. flattenHierarchy walks a tree
 * depth first and collects the nodes in the shared static list flArr. It is synchronized so only
 * one walk fills that list at a time.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import java.util.ArrayList;

public class ContentChaptersAsync {

    /**
     * flattenHierarchy appends to this list; a top-level call (isFirstChild false), one at a time,
     * starts a new one.
     */
    private static ArrayList<TreeItem> flArr = new ArrayList<>();

    /**
     * Each pass cuts the text to start at the next "<li" and takes the item up to the first
     * "</li>". It then removes that item text wherever it occurs, so an identical item later in
     * the text is removed too, and drops the first newline. The loop ends when no "<li" is left.
     */
    public static ArrayList<TreeItem> extractTree(String htmlText, int depth, Books openBook) {
        ArrayList<TreeItem> treeContents = new ArrayList<>();
        HtmlParser htmlParser = new HtmlParser();
        ArrayList<String> content = new ArrayList<>();
        while (htmlText.contains("<li")) {
            try {
                htmlText = htmlText.substring(htmlText.indexOf("<li"));
                String liItemWith =
                        htmlText.substring(htmlText.indexOf("<li"), htmlText.indexOf("</li>") + "</li>".length());
                if (liItemWith.contains("<ol") ) {
                    // If the li holds a nested list, the item runs to its own "</li>".
                    liItemWith = htmlParser.wholeLiItem(htmlText, liItemWith);
                }
                content.add(liItemWith);
                htmlText = htmlText.replace(liItemWith, "");
                htmlText = htmlText.replaceFirst("\n", "");
            } catch (IndexOutOfBoundsException e) {
                e.fillInStackTrace();
                // the text is left as it was, so the loop would repeat the same cut forever
                break;
            }

        }

        if (content.size() > 0) {
            for (String liContent : content) {
                TreeItem treeItem = new TreeItem();
                // hasChild is the string "1" when the item contains any <ol>, else "0".
                ArrayList<String> olItems = htmlParser.getTagValue("ol", liContent);
                if (olItems.size() > 0) {
                    treeItem.setHasChild("1");

                } else {
                    treeItem.setHasChild("0");

                }
                ArrayList<String> aItems = htmlParser.getTagValue("a", liContent);
                if (aItems.size() > 0) {
                    String aForTitle = aItems.get(0);
                    String hrefValue = htmlParser.hrefValue(aForTitle, "a", "href");
                    treeItem.setHrefValue(hrefValue);
                    // The title is set only when allContent finds text, otherwise it keeps the
                    // TreeItem default.
                    if (htmlParser.allContent(aForTitle, "a") != null) {
                        treeItem.setTitle(htmlParser.allContent(aForTitle, "a"));
                    }
                }

                treeItem.setDepth(depth);
                // Every item starts with an empty, non-null children list, which flattenHierarchy
                // relies on when it calls size().
                treeItem.setChildren(new ArrayList<TreeItem>());
                if (treeItem.getHasChild().equals("1")) {
                    String olItem = olItems.get(0);
                    // A hidden nested list is not expanded into children. Its link's href is
                    // joined to the parent's, e.g. "c1.xhtml" and "c1.xhtml#s2" give "c1.xhtml |
                    // c1.xhtml#s2".
                    if (!olItem.contains("hidden")) {
                        ArrayList<TreeItem> otherChildren = ContentChaptersAsync.extractTree(olItems.get(0), depth + 1, openBook);
                        treeItem.setChildren(otherChildren);

                    } else {
                        String href = htmlParser.hrefValue(olItem, "a", "href");
                        String currentHrefValue = treeItem.getHrefValue();
                        treeItem.setHrefValue(currentHrefValue + " | " + href);
                    }

                }
                // openBook must be non-null, since every item takes its book id.
                treeItem.setBookId(openBook.getBooksId());
                treeContents.add(treeItem);
            }
        }

        return treeContents;
    }

    /**
     * A top-level call (false) starts a fresh flArr and does not add the root itself, only its
     * descendants in pre-order. For a root with children A (which has child A1) and B, the result
     * is [A, A1, B]. The returned list is flArr itself; the next top-level call replaces it
     * without clearing the one already returned.
     */
    public static synchronized ArrayList<TreeItem> flattenHierarchy(TreeItem treeItem, boolean isFirstChild) {
        if (!isFirstChild) {
            flArr = new ArrayList<>();
        }
        if (isFirstChild) {
            flArr.add(treeItem);
            if (treeItem.getChildren().size() == 0) {
                return new ArrayList<>();
            }
        }
        if (treeItem.getChildren().size() > 0) {
            for (TreeItem child : treeItem.getChildren()) {
                // Each child adds itself to flArr inside the recursive call, so the collection
                // comes from the shared list rather than from the returned value.
                ArrayList<TreeItem> flock = ContentChaptersAsync.flattenHierarchy(child, true);
                for (TreeItem t : flock) {
                }
            }
        }

        return flArr;
    }
}
