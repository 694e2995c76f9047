/*
 * Process-wide store for images picked in a multi-select album; every operation is synchronized on
 * the class. Adding skips items already present according to equals, removing drops the first
 * equal item, and taking all copies the items in insertion order and then clears the store.
 */
package com.selmelia.weike.android.activity.album;

import com.selmelia.weike.android.helper.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选相册选中图片的临时存放处：相册每选中一张调用 {@link #addImageItem(ImageItem)}，取消选中调用
 * {@link #removeImageItem(ImageItem)}；使用方用 {@link #getAllImageItemAndSortAndClear()} 一次取走。
 * 图片按选中的先后保存。
 */
public class TempAlbumResource {

    private static final List<ImageItem> SELECTED = new ArrayList<ImageItem>();

    /**
     * 记下一张选中的图片（同一张不重复记录）。
     */
    public static synchronized void addImageItem(ImageItem item) {
        // contains relies on ImageItem.equals. Selecting A, B, then A again keeps [A, B].
        if (!SELECTED.contains(item)) {
            SELECTED.add(item);
        }
    }

    /**
     * 去掉一张取消选中的图片。
     */
    public static synchronized void removeImageItem(ImageItem item) {
        // Removes only the first equal item; an item that is not present leaves the list
        // unchanged.
        SELECTED.remove(item);
    }

    /**
     * 取走全部选中的图片（按选中先后），并清空存放处。返回的列表可以修改（迭代器支持 remove）。
     */
    public static synchronized List<ImageItem> getAllImageItemAndSortAndClear() {
        // The copy is made before clear, so the caller gets its own list and a second call right
        // away returns an empty one.
        List<ImageItem> items = new ArrayList<ImageItem>(SELECTED);
        SELECTED.clear();
        return items;
    }
}
