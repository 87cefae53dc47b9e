// Stand-in for androidx.recyclerview's LinearLayoutManager, which no registry here serves: the vertical list that
// the RecyclerView stand-in always draws.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Ignores the context and lays out nothing; the library's class places the rows itself.
     */
    public LinearLayoutManager(Context context) {
    }
}
