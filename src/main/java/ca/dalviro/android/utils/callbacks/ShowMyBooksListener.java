/*
 * Empty class with no fields or methods, so it carries no data.
 */
package ca.dalviro.android.utils.callbacks;

public class ShowMyBooksListener {
}
