/*
 * Opens the activity that Yozio names in its metadata callback and passes the metadata along; when
 * no target class name is given, it does nothing.
 */
package cytetor.android.intosport.services;

import android.content.Context;

import com.yozio.android.Yozio;
import com.yozio.android.interfaces.YozioMetaDataCallbackable;

import java.util.HashMap;

public class YozioNewInstallMetaDataCallback implements YozioMetaDataCallbackable {

    @Override
    public void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData) {
        if (targetActivityClassName != null) {
            Yozio.startActivityWithMetaData(context, targetActivityClassName, metaData);
        }
    }

}
