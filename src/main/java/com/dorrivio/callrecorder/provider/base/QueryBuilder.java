/*
 * Collects the pieces of a ContentResolver request: a WHERE clause with ? placeholders, the
 * matching argument strings in placeholder order, an ORDER BY list, and optional distinct,
 * group-by, path and limit settings. buildUri encodes those optional settings into the URI from
 * getBaseUri through ProviderBase helpers. The self-type T lets subclass methods return the
 * concrete builder for chaining. Condition methods append raw text with no joining words, so any
 * AND or OR between conditions has to be appended separately.
 */
package com.dorrivio.callrecorder.provider.base;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract public class QueryBuilder<T extends QueryBuilder<?>> {

    Boolean appendDistinct;

    String groupBy;

    Integer limit;

    private final StringBuilder selection = new StringBuilder();

    private final List<String> selectionArgs = new ArrayList<String>(5);

    private final StringBuilder orderBy = new StringBuilder();

    String appendPath;

    /**
     * Turns an argument into its SQL string: a Date becomes epoch milliseconds, a Boolean becomes
     * "1" or "0", an Enum becomes its ordinal, and anything else uses String.valueOf, so null
     * becomes "null".
     */
    private String toArgString(Object arg) {
        if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        } else if (arg instanceof Boolean) {
            return (Boolean) arg ? "1" : "0";
        } else if (arg instanceof Enum) {
            return String.valueOf(((Enum) arg).ordinal());
        } else {
            return String.valueOf(arg);
        }
    }

    abstract protected Uri getBaseUri();

    public int delete(Context context) {
        return context.getContentResolver().delete(buildUri(), getSelection(), getSelectionArgs());
    }

    /**
     * For example, ("date", true) followed by ("duration", false) gives "date DESC,duration".
     */
    public T addOrderBy(String column, boolean descending) {
        if (orderBy.length() > 0) {
            orderBy.append(",");
        }
        orderBy.append(column);
        if (descending) {
            orderBy.append(" DESC");
        }
        return (T) this;
    }

    public String getSelection() {
        return selection.toString();
    }

    /**
     * Adds "column < value": whereDateBefore uses it for the rows older than a cut-off.
     */
    protected void addLessThanCondition(String column, Object arg) {
        selection.append(column);
        selection.append("<?");
        selectionArgs.add(toArgString(arg));
    }

    /**
     * A null array or a single null element gives "IS NULL". Several elements give "IN (?,?,?)"
     * with one argument each, and one element gives "=?". An empty array throws on args[0].
     */
    protected void addCondition(String column, Object[] args) {
        selection.append(column);
        if (args == null) {
            selection.append(" IS NULL");
        } else if (args.length > 1) {
            selection.append(" IN (");
            for (int i = 0; i < args.length; i++) {
                selection.append("?");
                if (i < args.length - 1) {
                    selection.append(",");
                }
                selectionArgs.add(toArgString(args[i]));
            }
            selection.append(")");
        } else if (args[0] == null) {
            selection.append(" IS NULL");
        } else {
            selection.append("=?");
            selectionArgs.add(toArgString(args[0]));
        }
    }

    /**
     * Boxes primitive longs into Long objects so they can go through addCondition.
     */
    protected Object[] boxArgs(long... args) {
        Object[] objectArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            objectArgs[i] = args[i];
        }
        return objectArgs;
    }

    public String[] getSelectionArgs() {
        int size = selectionArgs.size();
        // Returns null when no arguments were added, so the resolver receives no argument array.
        return size == 0 ? null : selectionArgs.toArray(new String[size]);
    }

    public String getOrderBy() {
        // Returns null when empty, which leaves the provider to use its default order.
        return orderBy.length() > 0 ? orderBy.toString() : null;
    }

    public Uri buildUri() {
        // Appends distinct, then group-by, then path, then limit, each only if it was set.
        Uri uri = getBaseUri();
        if (appendDistinct != null) {
            uri = ProviderBase.appendDistinct(uri, appendDistinct);
        }
        if (groupBy != null) {
            uri = ProviderBase.appendGroupBy(uri, groupBy);
        }
        if (appendPath != null) {
            uri = ProviderBase.appendPath(uri, appendPath);
        }
        if (limit != null) {
            uri = ProviderBase.appendLimit(uri, String.valueOf(limit));
        }
        return uri;

    }

}
