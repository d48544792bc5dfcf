package com.bradavan.romantoothbrush.gallery;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.bradavan.romantoothbrush.adapters.CardAdapter;

/**
 * Scales up and raises the card in front while paging: the card of a page at offset 0 gets scale
 * 1 + SCALE and MAX_ELEVATION_FACTOR times the base elevation, a page one width away scale 1 and
 * the base elevation.
 */
public class ShadowTransformer implements ViewPager.PageTransformer {
    private static final float SCALE = 0.1f;

    private final CardAdapter mAdapter;

    public ShadowTransformer(ViewPager viewPager, CardAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void transformPage(View page, float position) {
        // 1 at the center and 0 at one page width or more away. For example, position -0.3 gives
        // 0.7.
        float front = 1 - Math.min(1f, Math.abs(position));
        float base = mAdapter.getBaseElevation();
        // The pager passes the page root and the adapter holds only cards, so the matching card is
        // found by scanning. Slots not yet built are null.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            LinearLayout card = mAdapter.getCardViewAt(i);
            if (card != null && (card == page || card.getParent() == page)) {
                // front 0.5 gives scale 1.05.
                card.setScaleX(1 + SCALE * front);
                card.setScaleY(1 + SCALE * front);
                // Until a card has been built, base is 0, so every card stays flat.
                ViewCompat.setElevation(card, base + base * (CardAdapter.MAX_ELEVATION_FACTOR - 1) * front);
            }
        }
    }
}
