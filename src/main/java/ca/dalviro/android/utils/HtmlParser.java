package ca.dalviro.android.utils;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {
    /**
     * Function parses html file to get values between html tags.
     *
     * @param key           - search key
     * @param value         - html file
     * @return ArrayList<String>
     */
    public ArrayList<String> getTagValue(String key, String value) {
        // key is a jsoup CSS selector. Each match is returned as its outer HTML with tags
        // included. Returns an empty list when nothing matches.
        Document doc = Jsoup.parse(value);
        Elements links = doc.select(key);
        ArrayList<String> html = new ArrayList<>();
        for (Element link : links) {
            html.add(link.toString());
        }
        return html;
    }

    /**
     * Function parses html file to get values of href tags.
     *
     * @param str           - html file
     * @return ArrayList<String>
     */
    public ArrayList<String> allHrefValues(String str, String tag) {
        ArrayList<String> hrefValues = new ArrayList<>();
        // A null document yields an empty list instead of a parse.
        if (str != null) {
            Document doc = Jsoup.parse(str);
            Elements links = doc.select(tag);

            String hrefString = "";
            for (Element link : links) {
                // attr returns an empty string for a match without href, so such elements add ""
                // entries and keep list positions aligned with matches.
                hrefString = link.attr("href");
                hrefValues.add(hrefString);
            }
        }
        return hrefValues;
    }

    /**
     * Function parses html file to get the href value of the first matching tag.
     *
     * @param str           - html file
     * @return String
     */
    public String hrefValue(String str, String tag, String link) {
        Document doc = Jsoup.parse(str);
        Elements links = doc.select(tag);

        String hrefString = "";
        // Only the first match is used. At least one element must match, since first() is null
        // otherwise.
        Element first = links.first();
        hrefString = first.attr("href");

        return hrefString;
    }

    /**
     * Function parses html string to get whole content without html tags.
     *
     * @param str           - html file
     * @param tag           - html tag
     * @return String
     */
    public String allContent(String str, String tag) {
        Document doc = Jsoup.parse(str);
        Elements links = doc.select(tag);

        // Returns the combined text of the first match with tags stripped. At least one element
        // must match.
        return links.first().text();
    }

    /**
     * item is cut from text, which starts at its "<li", up to the first "</li>". A nested list
     * ends that cut early, so it runs on to the item's own "</li>": the one that closes as many
     * "<li" as the item holds, however deep they nest (or as far as text has closing tags).
     */
    public String wholeLiItem(String text, String item) {
        while (item.split("<li", -1).length > item.split("</li>", -1).length && text.indexOf("</li>", item.length()) >= 0) {
            item = text.substring(text.indexOf("<li"), text.indexOf("</li>", item.length()) + "</li>".length());
        }
        return item;
    }
}
