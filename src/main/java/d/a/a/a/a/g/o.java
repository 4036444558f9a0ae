/*
 * Builds an immutable holder of an icon's name, resource id and pixel size. The factory measures
 * the drawable by decoding only its bounds, and returns null when the name is null or any step
 * throws.
 */
package d.a.a.a.a.g;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

public class o {

    public final String a;
    public final int b;
    public final int c;
    public final int d_3;

    public static o a(Context context, String iconResId) {
        o appIcon = null;

        if (iconResId != null) {
            try {
                int iconId = d.a.a.a.a.b.o.d(context);
                d.a.a.a.e logger = d.a.a.a.i.c();
                String message = "App icon resource ID is " + iconId;
                if (logger.a("Fabric", Log.DEBUG)) {
                    Log.d("Fabric", message, null);
                }

                // Only the bounds are needed, not the bitmap itself
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(context.getResources(), iconId, options);

                // The name is stored as given, while the id used for decoding comes from the
                // context call above, not from iconResId.
                appIcon = new o(iconResId, iconId, options.outWidth, options.outHeight);
            } catch (Exception e) {
                // Any failure is logged at error level and swallowed, so the caller receives null
                // and must check for it.
                if (d.a.a.a.i.c().a("Fabric", Log.ERROR)) {
                    Log.e("Fabric", "Failed to load icon", e);
                }
            }
        }

        return appIcon;
    }

    public o(String name, int iconId, int width, int height) {
        this.a = name;
        this.b = iconId;
        this.c = width;
        this.d_3 = height;
    }
}
