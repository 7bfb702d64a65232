/*
 * FileProvider subtype that UpdateAsyncTask uses to get a content URI for the downloaded APK.
 */
package com.cyvavo.vipcard.system;

import android.support.v4.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
    public UpdateFileProvider()
    {
        super();
    }
}
