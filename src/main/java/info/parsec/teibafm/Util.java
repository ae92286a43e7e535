/*
 * Debug logging that writes only when the compile-time flag kDEPURAR is true.
 */
package info.parsec.teibafm;

import android.util.Log;

public class Util {

    final static boolean kDEPURAR = false;

    public static void depurar(String texto){
        if (kDEPURAR){
            Log.d("Depuracion",texto);
        }
    }
}
