/*
 * Contract for a card source: count, base elevation and card view by position.
 */
package com.bradavan.romantoothbrush.adapters;

import android.widget.LinearLayout;

public interface CardAdapter {

    int MAX_ELEVATION_FACTOR = 8;

    float getBaseElevation();

    int getCount();

    LinearLayout getCardViewAt(int position);
}
