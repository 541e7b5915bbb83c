/*
 * Stand-in for preference-v7's PreferenceViewHolder (the library is not served): it holds a
 * preference's row view and finds its child views.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
