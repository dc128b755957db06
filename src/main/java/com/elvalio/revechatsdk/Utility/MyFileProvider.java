/*
 * FileProvider subclass with no added behaviour, giving the library its own provider class.
 */
package com.elvalio.revechatsdk.Utility;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
