package com.dorrivio.callrecorder.provider.base;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

abstract public class ContentRecord {

    protected final ContentValues values = new ContentValues();

    /**
     * Inserts the current contents of values through the content resolver at getContentUri().
     */
    public Uri insert(Context context) {
        return context.getContentResolver().insert(getContentUri(), getValues());
    }

    /**
     * Returns the live map rather than a copy, so caller edits change what insert sends.
     */
    public ContentValues getValues() {
        return values;
    }

    abstract public Uri getContentUri();
}
