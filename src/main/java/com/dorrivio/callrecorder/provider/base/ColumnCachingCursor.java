/*
 * Wraps a Cursor with name-based getters that return null for SQL NULL instead of a default value.
 * Each column's index is looked up once through getColumnIndexOrThrow and then kept in a map, so
 * repeated reads across rows skip that lookup. The class is abstract, for subclasses that add
 * their own accessors on top of these helpers.
 */
package com.dorrivio.callrecorder.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

public abstract class ColumnCachingCursor extends CursorWrapper {

    private final HashMap<String, Integer> columnIndexCache;

    public ColumnCachingCursor(Cursor cursor) {
        super(cursor);
        // Sizes the map so every column fits under the 0.75 load factor; for example, 9 columns
        // give an initial capacity of 12.
        columnIndexCache = new HashMap<String, Integer>(cursor.getColumnCount() * 4 / 3, 0.75f);
    }

    protected int resolveColumnIndex(String column) {
        Integer index = columnIndexCache.get(column);
        if (index == null) {
            // An unknown column name throws IllegalArgumentException here, and nothing is cached
            // for it.
            index = getColumnIndexOrThrow(column);
            columnIndexCache.put(column, index);
        }
        return index;
    }

    public String getStringOrNull(String column) {
        int columnIndex = resolveColumnIndex(column);
        return isNull(columnIndex) ? null : getString(columnIndex);
    }

    public Integer getIntOrNull(String column) {
        int columnIndex = resolveColumnIndex(column);
        return isNull(columnIndex) ? null : getInt(columnIndex);
    }

    public Long getLongOrNull(String column) {
        int columnIndex = resolveColumnIndex(column);
        return isNull(columnIndex) ? null : getLong(columnIndex);
    }

}
