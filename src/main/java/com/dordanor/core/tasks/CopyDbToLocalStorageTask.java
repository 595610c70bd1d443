/*
 * Writes the app's database to a fixed file under external storage on a background thread by
 * passing that path to DB.exportDb. The String parameters are ignored, and the task returns true
 * once exportDb returns.
 */
package com.dordanor.core.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dordanor.core.util.sql.DB;

public class CopyDbToLocalStorageTask extends AsyncTask<String, Void, Boolean> {

    private Context context;
    
    public CopyDbToLocalStorageTask(Context ctx) {
        this.context = ctx;
    }
    
    @Override
    protected Boolean doInBackground(String... params) {
        DB db = new DB(this.context);
        String newFileName = Environment.getExternalStorageDirectory().toString() + "/example/exampledb.sql";
        db.exportDb(newFileName);
        return true;
    }

}
