/*
 * Declares an abstract ContentProvider base holding a per-thread transactionActive flag.
 */
package com.mivorio.dev137436.app344456;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
