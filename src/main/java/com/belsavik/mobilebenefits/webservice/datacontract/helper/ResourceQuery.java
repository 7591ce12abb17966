package com.belsavik.mobilebenefits.webservice.datacontract.helper;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

/**
 * Look-ups in a screen. Lists and list items are found by their content name (the field
 * "content"), lines by their name; each returns the first match, or null when there is none or
 * the thing searched is null.
 */
public class ResourceQuery {

    /**
     * True when the screen holds a "ShouldLogoutOnBackPressed" list item, i.e. going back from it
     * ends the session; false for a null screen.
     */
    public static boolean getShouldScreenLogoutOnBackPressed(Screen screen) {
        return getFirstListItem("ShouldLogoutOnBackPressed", screen) != null;
    }

    /**
     * The first list of the screen whose content is the given name.
     */
    public static ScreenList getFirstList(String content, Screen screen) {
        if (screen == null || screen.lists == null)
            return null;
        for (ScreenList list : screen.lists) {
            if (content.equals(list.content))
                return list;
        }
        return null;
    }

    /**
     * The first item, in any list of the screen, whose content is the given name.
     */
    public static ListItem getFirstListItem(String content, Screen screen) {
        if (screen == null || screen.lists == null)
            return null;
        for (ScreenList list : screen.lists) {
            ListItem listItem = getFirstListItemByContent(content, list.listItems);
            if (listItem != null)
                return listItem;
        }
        return null;
    }

    /**
     * The first of the given items whose content is the given name.
     */
    public static ListItem getFirstListItemByContent(String content, List<ListItem> listItems) {
        if (listItems == null)
            return null;
        for (ListItem listItem : listItems) {
            if (content.equals(listItem.content))
                return listItem;
        }
        return null;
    }

    /**
     * The first of the lists that holds an item whose content is the given name.
     */
    public static ScreenList getFirstListContainingListItem(String content, List<ScreenList> lists) {
        if (lists == null)
            return null;
        for (ScreenList list : lists) {
            if (getFirstListItemByContent(content, list.listItems) != null)
                return list;
        }
        return null;
    }

    /**
     * Removes the first of the given items whose content is the given name, if any.
     */
    public static void removeListItem(String content, List<ListItem> listItems) {
        ListItem listItem = getFirstListItemByContent(content, listItems);
        if (listItem != null)
            listItems.remove(listItem);
    }

    /**
     * The item's first line, or null when it has none.
     */
    private static Line getFirstLine(ListItem listItem) {
        if (listItem == null || listItem.lines == null || listItem.lines.isEmpty())
            return null;
        return listItem.lines.get(0);
    }

    /**
     * The name of the item's first line.
     */
    public static String getFirstLineName(ListItem listItem) {
        Line line = getFirstLine(listItem);
        return line == null ? null : line.name;
    }

    /**
     * The value of the item's first line.
     */
    public static String getFirstLineValue(ListItem listItem) {
        Line line = getFirstLine(listItem);
        return line == null ? null : line.value;
    }

    /**
     * The item's first line with the given name.
     */
    public static Line getFirstLineByName(ListItem listItem, String name) {
        if (listItem == null || listItem.lines == null)
            return null;
        for (Line line : listItem.lines) {
            if (name.equals(line.name))
                return line;
        }
        return null;
    }
}
