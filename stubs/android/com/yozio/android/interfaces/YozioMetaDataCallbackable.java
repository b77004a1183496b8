/* Stand-in for the Yozio attribution SDK's callback (see Yozio). */
package com.yozio.android.interfaces;

import android.content.Context;

import java.util.HashMap;

public interface YozioMetaDataCallbackable {
    void onCallback(Context context, String targetActivityClassName, HashMap<String, Object> metaData);
}
