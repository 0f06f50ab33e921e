// Stand-in for the shrunk support library's menu item helper under the short name that the app's
// code calls: b shows an indeterminate progress in place of a menu item's icon, a hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    public static void b(MenuItem item) {
        item.setActionView(com.soldetro.bazziminenewsongs.R.layout.refresh_progress);
    }
}
