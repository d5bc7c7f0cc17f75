/*
 * Renders the custom list tags appul, appol and appli into an Editable, as a tag handler passed to
 * Android's Html parser. tagStack holds the kinds of the open lists so nesting depth is known, and
 * listIndexStack holds one item counter for each open ordered list. Opening an item drops a
 * zero-length marker span at the end of the text, and closing the item swaps that marker for a
 * bullet or indent span that covers the item's text.
 */
package org.zalnevex.taxi.driver.network;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ListTagHandler implements Html.TagHandler {
    /**
     * Only used to measure a bullet's leading margin when working out nested bullet indents; it is
     * never attached to the text.
     */
    private static final BulletSpan bulletSpan = new BulletSpan(15);

    private Stack<String> tagStack = new Stack<String>();
    private Stack<Integer> listIndexStack = new Stack<Integer>();

    /**
     * Returns the last element that getSpans gives for the kind, or null when the text has none.
     */
    private static Object findLastSpan(Spanned text, Class<?> kind) {
        Object[] spans = text.getSpans(0, text.length(), kind);

        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    /**
     * Finds the newest marker of the given kind, removes it, and attaches each given span from the
     * marker's position to the end of the text.
     */
    protected static void applySpans(Editable output, Class<?> kind, Object... spans) {
        int len = output.length();
        Object marker = findLastSpan(output, kind);
        int where = output.getSpanStart(marker);

        output.removeSpan(marker);

        // An item that added no text gets no span; the marker is removed all the same.
        if (where != len) {
            for (Object span : spans)
                output.setSpan(span, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * SPAN_MARK_MARK keeps a zero-length span in place when text is appended at its position, so
     * its start still marks where the item began.
     */
    protected static void insertMarkerSpan(Editable output, Object marker) {
        int len = output.length();

        output.setSpan(marker, len, len, Spanned.SPAN_MARK_MARK);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if ("appul".equalsIgnoreCase(tag)) {
            if (opening)
                tagStack.push(tag);
            else
                tagStack.pop();
        } else if ("appol".equalsIgnoreCase(tag)) {
            if (opening) {
                tagStack.push(tag);
                listIndexStack.push(1);
            } else {
                tagStack.pop();
                listIndexStack.pop();
            }
        } else if ("appli".equalsIgnoreCase(tag)) {
            if (opening) {
                // Each item starts on a fresh line so the paragraph span later set over it begins
                // at a line start.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
                    output.append("\n");

                // An appli needs an enclosing list tag, since peek on an empty Stack throws
                // EmptyStackException.
                String parentTag = tagStack.peek();

                if ("appol".equalsIgnoreCase(parentTag)) {
                    insertMarkerSpan(output, new OrderedItemMarker());

                    output.append(listIndexStack.peek().toString());
                    output.append(". ");

                    // Stack has no way to set its top, so pop and push replace the top: after item
                    // 3 the counter becomes 4.
                    listIndexStack.push(listIndexStack.pop() + 1);
                } else if ("appul".equalsIgnoreCase(parentTag)) {
                    insertMarkerSpan(output, new BulletItemMarker());
                }
            } else {
                if ("appul".equalsIgnoreCase(tagStack.peek())) {
                    if (output.charAt(output.length() - 1) != '\n')
                        output.append("\n");

                    int margin = 30;

                    // A top-level bullet list gets 30. Nested lists get 15 minus the shared span's
                    // leading margin, less 30 for each level past the second.
                    if (tagStack.size() > 1) {
                        margin = 15 - bulletSpan.getLeadingMargin(true);

                        if (tagStack.size() > 2)
                            margin -= (tagStack.size() - 2) * 30;
                    }

                    applySpans(output, BulletItemMarker.class, new BulletSpan(margin));
                } else if ("appol".equalsIgnoreCase(tagStack.peek())) {
                    if (output.charAt(output.length() - 1) != '\n')
                        output.append("\n");

                    // Depth 1 gives 30 and depth 2 gives 60. From depth 3 on the subtraction holds
                    // it at 60, e.g. depth 3 gives 90 - 30 = 60.
                    int margin = tagStack.size() * 30;

                    if (tagStack.size() > 2)
                        margin -= (tagStack.size() - 2) * 30;

                    applySpans(output, OrderedItemMarker.class, new LeadingMarginSpan.Standard(margin));
                }
            }
        }
    }

    /**
     * Separate empty classes let findLastSpan pick out the ordered or the bullet marker by type.
     */
    private static class OrderedItemMarker {
    }

    private static class BulletItemMarker {
    }
}
