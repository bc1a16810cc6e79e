/*
 * Abstract ContentProvider base that holds a per-thread Boolean named inTransaction.
 */
package com.mivorio.dev137436.app220709;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
