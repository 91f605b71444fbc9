/*
 * A fluent builder that collects a table name, WHERE parts and their bound arguments, then runs
 * query or delete with them on a given database. Each where call wraps its part in parentheses and
 * joins it to the earlier parts with AND. Its arguments are appended in call order, so each ?
 * matches its value. The table must be set before query or delete, and one builder keeps growing
 * with every where call.
 */
package com.valtelin.geodost.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds a WHERE clause for one table from several parts, each ANDed to the others, with their
 * arguments kept in order.
 */
public class SelectionBuilder {
	private String mTable = null;
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * An empty selection adds nothing, its arguments included.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// The parentheses keep an OR inside one part from binding across the AND: where("a=? OR
		// b=?", "1", "2").where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with the arguments 1,
		// 2, 3.
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		}
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		// With no part added the selection is empty, so the query has no WHERE clause and returns
		// every row.
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int delete(SQLiteDatabase db) {
		// In the same way, an empty selection deletes every row of the table.
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}
