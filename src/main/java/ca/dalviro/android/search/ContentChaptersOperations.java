package ca.dalviro.android.search;

import android.util.Log;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import java.util.ArrayList;
import java.util.Iterator;

public class ContentChaptersOperations {

    /**
     * flattenHierarchy appends to it and returns this list; each top-level call, one at a time,
     * starts a new one.
     */
    private static ArrayList<TreeItem> flArr = new ArrayList<>();

    /**
     * Only the first <ol> in tocString is used. With no <ol>, an empty list is returned.
     */
    public static ArrayList<TreeItem> extractTocTree(String tocString, Books book) {

        HtmlParser htmlParser = new HtmlParser();
        ArrayList<String> mainOlTag = htmlParser.getTagValue("ol", tocString);

        if (mainOlTag.size() > 0) {

            //Get array of TreeItems and insert it into the main TreeItem->(depth = -1)
            ArrayList<TreeItem> topLevelItems = extractTree(mainOlTag.get(0), 0, book);

            // Synthetic root at depth -1, so top-level entries get depth 0. It is left out of the
            // result because flattenHierarchy is first called with cont=false.
            TreeItem root = new TreeItem();
            root.setDepth(-1);
            root.setChildren(topLevelItems);
            root.setHasChild("1");

            return flattenHierarchy(root, false);
        } else
            return new ArrayList<>();
    }

    /**
     * Splits olString into its top-level <li> items and tags each with its depth and the book id.
     * It recurses into nested lists.
     */
    private static ArrayList<TreeItem> extractTree(String olString, int depth, Books book) {

        String fromLi;
        String liItem;

        ArrayList<TreeItem> arrTreeItems = new ArrayList<>();
        HtmlParser htmlParser = new HtmlParser();
        ArrayList<String> liItems = new ArrayList<>();

        //Extract all 1step children and insert them as an Array of <li> objects
        while (olString.contains("<li")) {

            // Cuts from the next <li> to its first </li>; adding 5 keeps the closing tag, as
            // "</li>" has 5 chars.
            fromLi = olString.substring(olString.indexOf("<li"));
            liItem = fromLi.substring(fromLi.indexOf("<li"), fromLi.indexOf("</li>") + 5);

            //Handling olOnOlLi: if the <li> contains children, we need to cut until its own </li>
            if (liItem.contains("<ol"))
                liItem = htmlParser.wholeLiItem(fromLi, liItem);

            // The loop moves forward only because the extracted item is removed from the remaining
            // text below.
            liItems.add(liItem);

            //Remove current 1step children cuz we've already got the value
            olString = fromLi.replace(liItem, "").replaceFirst("\n", "");
        }

        if (liItems.size() > 0) {

            for (String liContent : liItems) {

                TreeItem treeItem = new TreeItem();

                //Get <ol> tag (if any) from current <li> value
                ArrayList<String> mainOlTag = htmlParser.getTagValue("ol", liContent);

                // hasChild is the string "1" or "0" and is later tested with equals("1").
                if (mainOlTag.size() > 0)
                    treeItem.setHasChild("1");
                else
                    treeItem.setHasChild("0");

                //Find if original <a> tag exists - if yes, extract href and title values
                ArrayList<String> aTags = htmlParser.getTagValue("a", liContent);

                if (aTags.size() > 0) {

                    String aTag = aTags.get(0);
                    treeItem.setHrefValue(htmlParser.hrefValue(aTag, "a", "href"));

                    // The title is set only when allContent returns non-null; otherwise TreeItem
                    // keeps its default.
                    if (htmlParser.allContent(aTag, "a") != null)
                        treeItem.setTitle(htmlParser.allContent(aTag, "a"));
                }

                //Set tree depth
                treeItem.setDepth(depth);

                //Create empty children array
                treeItem.setChildren(new ArrayList<>());

                //If method goes deeper and there are some children, recall a method to extract them
                if (treeItem.getHasChild().equals("1")) {

                    // A list whose text contains "hidden" is not descended, so the item keeps the
                    // empty children list set above.
                    String ol = mainOlTag.get(0);

                    //If <ol> tag hasn't "hidden" sub str, recall the method to extract its content
                    if (!ol.contains("hidden"))
                        treeItem.setChildren(extractTree(mainOlTag.get(0), depth + 1, book));
                    else
                        Log.d("AAA", htmlParser.hrefValue(ol, "a", "href"));
                }

                //Find parent book info and insert to TreeItem
                treeItem.setBookId(book.getBooksId());

                arrTreeItems.add(treeItem);
            }
        }

        return arrTreeItems;
    }

    //Method finds all children objects and makes a linear structure
    private static synchronized ArrayList<TreeItem> flattenHierarchy(TreeItem treeItem, boolean cont) {

        if (!cont) {
            flArr = new ArrayList<>();
        }
        // Each node is added before its children, giving depth-first pre-order. Example: root ->
        // [A -> [A1], B] yields A, A1, B.
        if (cont) {

            flArr.add(treeItem);

            // Leaves return an empty list; callers ignore the return value for leaves.
            if (treeItem.getChildren().size() == 0)
                return new ArrayList<>();
        }

        if (treeItem.getChildren().size() > 0) {

            for (TreeItem child : treeItem.getChildren()) {

                if (child.getChildren().size() > 0) {

                    for (TreeItem ree : flattenHierarchy(child, true))
                    {

                    }
                }
                else
                    flattenHierarchy(child, true);
            }
        }
        return flArr;
    }
}
