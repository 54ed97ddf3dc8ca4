/*
 * Keeps a SQLite record of downloaded files, one row per video id and type, with title, file path
 * and insert time, through one process-wide helper returned by getInstance. The constructor reads
 * the column and table names from string resources, and each statement is assembled from further
 * resource fragments, so the schema depends on those strings. insertVideo stamps the current time.
 * hasVideo, getPath and deleteVideo match on video id and type through bound arguments, and
 * getAllItems lists one type ordered by id. onUpgrade drops and recreates the table, which
 * discards every row.
 */
package com.pelnozo.meyete;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DownloadDatabase extends SQLiteOpenHelper {
    public String idColumn;
    public String videoIdColumn;
    public String pathColumn;
    public String titleColumn;
    public String dateColumn;
    public String typeColumn;
    public String nameColumn;
    private Context context;
    private String tableName;
    private static DownloadDatabase instance = null;
    private DownloadDatabase(Context context){
        // The schema version is 1, and raising it makes the next open run onUpgrade.
        super(context, ResourceStrings.getString(context,R.string.database_string_name), null, 1);
        this.context = context;
        idColumn = ResourceStrings.getString(context,R.string.database_col_id);
        videoIdColumn = ResourceStrings.getString(context, R.string.database_col_vd);
        pathColumn = ResourceStrings.getString(context, R.string.database_col_path);
        titleColumn = ResourceStrings.getString(context, R.string.database_col_ttl);
        dateColumn = ResourceStrings.getString(context, R.string.database_col_dr);
        typeColumn = ResourceStrings.getString(context, R.string.database_col_ty);
        // nameColumn reads the same resource that the constructor passes to super as the database
        // name.
        nameColumn = ResourceStrings.getString(context, R.string.database_string_name);
        tableName = ResourceStrings.getString(context, R.string.database_tbl_dls);
    }

    public static DownloadDatabase getInstance(Context context){
        if(instance == null)
            instance = new DownloadDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The CREATE TABLE text is built by concatenating resource fragments between the column
        // names, so each fragment must carry its own spaces, types and punctuation.
        sqLiteDatabase.execSQL(ResourceStrings.getString(context,R.string.db_create_table) + tableName + ResourceStrings.getString(context,R.string.db_parantez_ac) + idColumn +
        ResourceStrings.getString(context,R.string.db_integer_primary_key_autoincrement) + videoIdColumn + ResourceStrings.getString(context,R.string.db_text_not_null)
        + titleColumn + ResourceStrings.getString(context,R.string.db_string_text_space) + ResourceStrings.getString(context,R.string.db_not_null_virgul) + pathColumn + ResourceStrings.getString(context,R.string.db_string_text_not_null)
        + dateColumn + ResourceStrings.getString(context,R.string.db_string_integer_not_null) + typeColumn + ResourceStrings.getString(context,R.string.db_string_intnotnll_kapa));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade discards all stored downloads before onCreate builds the table again.
        sqLiteDatabase.execSQL(ResourceStrings.getString(context,R.string.db_drop_if_exists) + tableName);
        onCreate(sqLiteDatabase);
    }

    public long insertVideo(String videoId, String filePath, String title, int type){
        ContentValues values = new ContentValues();
        values.put(videoIdColumn, videoId);
        values.put(pathColumn, filePath);
        values.put(titleColumn, title);
        values.put(typeColumn, type);
        // Insert time is stored in epoch milliseconds. SQLiteDatabase.insert returns the new row
        // id, or -1 when the insert fails.
        values.put(dateColumn, System.currentTimeMillis());
        // No existence check is made, so inserting the same id and type twice stores two rows.
        return instance.getWritableDatabase().insert(tableName, null, values);
    }

    public boolean hasVideo(String videoId, int type){
        // The query text is built from resource fragments around the column and table names, while
        // the id and type are passed as bound arguments in that order.
        Cursor cursor = instance.getReadableDatabase().rawQuery(ResourceStrings.getString(context,R.string.db_string_select_text) + idColumn + ResourceStrings.getString(context,R.string.db_string_001)
                + tableName + ResourceStrings.getString(context,R.string.db_string_002) + videoIdColumn + ResourceStrings.getString(context,R.string.db_String_002)
                + typeColumn + ResourceStrings.getString(context,R.string.db_string_003), new String[]{videoId, String.valueOf(type)});
        // Only whether any row matched is used, and the cursor is closed straight after.
        boolean check = cursor.getCount() > 0;
        cursor.close();
        return check;
    }

    public String getPath(String videoId, int type){
        String path = null;
        Cursor cursor = instance.getReadableDatabase().query(tableName, new String[]{pathColumn}, videoIdColumn + ResourceStrings.getString(context,R.string.db_string_004) + typeColumn +ResourceStrings.getString(context,R.string.db_string_005), new String[] {videoId, String.valueOf(type)}, null, null, null);
        try{
            // When several rows match, the loop keeps overwriting path, so the last row the cursor
            // yields wins. Null is returned when no row matches.
            if(cursor != null &&  cursor.moveToFirst()){
                do{
                    path = cursor.getString(0);
                } while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return path;
    }




    public ArrayList<TrackFile> getAllItems(int type){
        ArrayList<TrackFile> items = new ArrayList<TrackFile>();
        // Rows are ordered by idColumn in a direction set by a resource fragment. Each TrackFile
        // takes title, path and video id in the order the columns are listed.
        Cursor cursor = instance.getReadableDatabase().query(tableName, new String[]{titleColumn, pathColumn, videoIdColumn}, typeColumn + ResourceStrings.getString(context,R.string.db_string_005), new String[] {String.valueOf(type)}, null, null, idColumn + ResourceStrings.getString(context,R.string.db_string_007));
        try{
            if(cursor != null && cursor.moveToFirst()){
                do{
                    try{
                        // A row that fails to build is skipped rather than ending the list.
                        items.add(new TrackFile(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                } while(cursor.moveToNext());
            }
        }catch(Exception e){
            e.printStackTrace();
        } finally{
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return items;
    }

    public boolean deleteVideo(String videoId, int type){
        try{
            // The deleted-row count is ignored, so true comes back even when nothing matched, and
            // false only when delete throws.
            instance.getWritableDatabase().delete(tableName, videoIdColumn + ResourceStrings.getString(context,R.string.db_string_004) + typeColumn + ResourceStrings.getString(context,R.string.db_string_005), new String[] {videoId, String.valueOf(type)});
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        
    }
}
