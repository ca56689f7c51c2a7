// Stand-in for the native game library (libcapsdk.so, the C++ game and engine, not part of this
// project): the shadows beside this class take each native method's call and record it here.
package stubs.nativegame;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeGame {
    /**
     * Every call in order, as "name(arg, arg)".
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        String args0 = Arrays.deepToString(args);
        String call = name + "(" + args0.substring(1, args0.length() - 1) + ")";
        calls.add(call);
        Log.i("NativeGame", call);
    }

    /**
     * The calls made to the named method, each as its argument list.
     */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + "(")) {
                    found.add(call.substring(name.length() + 1, call.length() - 1));
                }
            }
        }
        return found;
    }
}
