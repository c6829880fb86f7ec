/*
 * Forms one node of a nested tree (title, link target, depth, child list, book ID, child marker);
 * nodes nest through the Children list.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

public class TreeItem {

    private String Title;
    private String HrefValue;
    /**
     * Set directly and not computed from where the node sits in the tree, so it can disagree with
     * the real nesting.
     */
    private int Depth;
    /**
     * Null until set. A leaf may have a null list or an empty list, depending on the caller.
     */
    private ArrayList<TreeItem> Children;
    private int bookId;
    /**
     * A String set apart from Children; nothing keeps it in step with whether the list has
     * entries.
     */
    private String hasChild;

    public String getHasChild() {
        return hasChild;
    }
    public void setHasChild(String hasChild) {
        this.hasChild = hasChild;
    }
    public String getHrefValue() {
        return HrefValue;
    }
    public void setHrefValue(String hrefValue) {
        HrefValue = hrefValue;
    }
    public String getTitle() {
        return Title;
    }
    public void setTitle(String title) {
        Title = title;
    }
    public int getDepth() {
        return Depth;
    }
    public void setDepth(int depth) {
        Depth = depth;
    }
    public ArrayList<TreeItem> getChildren() {
        return Children;
    }
    public void setChildren(ArrayList<TreeItem> children) {
        Children = children;
    }
    public int getBookId() {
        return bookId;
    }
    public void setBookId(int bookId) {
        this.bookId = bookId;
    }
}
