/*
 * Declares an abstract MivorioActivity subtype that also receives AdapterView item-click
 * callbacks.
 */
package com.mivorio.dev137436.app344456;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
