package gun0912.tedimagepicker;

import com.evvavel.auth.AlertDialogHelper;

/**
 * The image picker's binding ids as the app's Java files read them: only the decoder they call,
 * which hands its argument to AlertDialogHelper.xorDecode.
 */
public class BR {
    public static String IIiIiIiIii(Object o) {
        return AlertDialogHelper.xorDecode(o);
    }
}
