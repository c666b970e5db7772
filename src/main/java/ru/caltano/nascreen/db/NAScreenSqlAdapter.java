/*
 * Base for list adapters: it keeps the context and, via init, takes the shared writable database
 * at construction. init runs before subclass field initializers, so overrides must not use
 * subclass fields.
 */
package ru.caltano.nascreen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.BaseAdapter;

import ru.caltano.nascreen.App;

public abstract class NAScreenSqlAdapter extends BaseAdapter
{

	protected SQLiteDatabase database;
	protected Context context;

	public NAScreenSqlAdapter(Context context)
	{
		super();
		this.context = context;
		init();
	}

	protected void init()
	{
		database = NAScreenSQLiteOpenHelper
				.getCurrentDatabase(App.getContext());
	}
}
