/*
 * Replacement for DynamicGridUtils of the third-party DynamicGrid library (org.askerov.dynamicgrid),
 * which no registry here serves. Written from this project's callers only (MyBookshelfScreen,
 * DownloadItemScreen, BaseDynamicGridAdapter); it is not the library's code.
 */
package org.askerov.dynamicgrid;

import java.util.List;

public class DynamicGridUtils {
    /**
     * Moves the element at from to index to; the elements in between shift by one. For example,
     * [a, b, c, d] with from 0 and to 2 becomes [b, c, a, d].
     */
    public static <T> void reorder(List<T> list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
