/*
 * Stores the theme catalogue in a SQLite table. onCreate runs only when the database file does not
 * yet exist; it creates the table and inserts one row per CSV line, taking the column names from
 * the header. getThemeDetail and getAllTheme read rows through getThemes in theme_id order, and
 * updateRecord writes a download's image and flag back.
 */
package fidget.spinner.lockscreen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fidget.spinner.lockscreen.datamodel.Theme_Detail_Item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The local theme catalogue. It is filled on first use from assets/themes.csv (theme_id,
 * theme_category, theme_url, theme_layout); a download stores the image in theme_back and sets
 * download_flag to 1.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "fidget_theme.db";
    public static final String TABLE_THEME_DETAIL = "rma_table_theme_detail";
    Context context;

    public DBHelper(Context context) {
        // The version is 1 and onUpgrade is empty, so changes to the schema or the CSV reach only
        // a newly created database.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_THEME_DETAIL + " (theme_id INTEGER PRIMARY KEY, theme_category INTEGER,"
                + " theme_url TEXT, theme_layout INTEGER, download_flag INTEGER DEFAULT 0, theme_back BLOB)");
        // A read failure is rethrown as an unchecked exception, so opening the database fails
        // rather than going on with a partial catalogue.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("themes.csv"), "UTF-8"));
            // The header's names become ContentValues keys, so they must match the table's column
            // names exactly.
            String[] columns = reader.readLine().split(",");
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields may not contain commas. split also drops trailing empty strings, so each
                // line needs at least as many non-empty trailing fields as the header has columns,
                // or values[i] throws ArrayIndexOutOfBoundsException.
                String[] values = line.split(",");
                ContentValues contentValues = new ContentValues();
                for (int i = 0; i < columns.length; i++) {
                    // Each value is put as a String; SQLite's column affinity stores numeric text
                    // in the INTEGER columns as integers.
                    contentValues.put(columns[i], values[i]);
                }
                db.insert(TABLE_THEME_DETAIL, null, contentValues);
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("The theme catalogue can't be read", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The themes of one category (1 love to 8 diamond), in theme_id order.
     */
    public ArrayList<Theme_Detail_Item> getThemeDetail(int category) {
        return getThemes("theme_category = ?", new String[]{String.valueOf(category)});
    }

    /**
     * Every theme, in theme_id order.
     */
    public ArrayList<Theme_Detail_Item> getAllTheme() {
        return getThemes(null, null);
    }

    private ArrayList<Theme_Detail_Item> getThemes(String selection, String[] selectionArgs) {
        ArrayList<Theme_Detail_Item> themes = new ArrayList<>();
        // This column order fixes the cursor indexes 0 to 4 read below. theme_category is used
        // only for filtering and is not read into the item.
        Cursor cursor = getReadableDatabase().query(TABLE_THEME_DETAIL,
                new String[]{"theme_id", "theme_url", "theme_layout", "download_flag", "theme_back"},
                selection, selectionArgs, null, null, "theme_id");
        while (cursor.moveToNext()) {
            themes.add(new Theme_Detail_Item(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3), cursor.getBlob(4)));
        }
        cursor.close();
        return themes;
    }

    /**
     * Writes values into the rows of table whose column equals value.
     */
    public void updateRecord(String table, ContentValues values, String column, String value) {
        // value is bound as a selection argument, while column is joined into the SQL text, so
        // column must be a column name.
        getWritableDatabase().update(table, values, column + " = ?", new String[]{value});
    }
}
