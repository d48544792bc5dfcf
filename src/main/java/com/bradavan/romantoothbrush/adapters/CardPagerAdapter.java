/*
 * Keeps one slot per card page. A slot holds that page's card LinearLayout while the pager has the
 * page built, and null otherwise. The base elevation is read from the first inflated card that has
 * a non-zero elevation. On page 0, taps on the replace button are forwarded to the listener.
 */
package com.bradavan.romantoothbrush.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bradavan.romantoothbrush.R;

import java.util.ArrayList;
import java.util.List;

/**
 * InspectionFragment's cards: page 0 the brush card, every later page the charge card. A card's
 * view is known only once the pager has created it.
 */
public class CardPagerAdapter extends PagerAdapter implements CardAdapter {

    /**
     * Told when the replace button on the brush card, page 0, is tapped.
     */
    public interface ReplaceListener {
        void replace();
    }

    /**
     * Its size is the page count; a null entry means the pager has not built that page yet or has
     * destroyed it.
     */
    private final List<LinearLayout> mViews = new ArrayList<>();
    private float mBaseElevation;
    private ReplaceListener mReplaceListener;

    /**
     * Adds a page with no view yet, so the count grows by one.
     */
    public void addCardItem() {
        mViews.add(null);
    }

    /**
     * Can be set before or after page 0 is built, because the click reads the field only when the
     * tap happens.
     */
    public void setOnReplaceListener(ReplaceListener listener) {
        mReplaceListener = listener;
    }

    @Override
    public float getBaseElevation() {
        return mBaseElevation;
    }

    @Override
    public LinearLayout getCardViewAt(int position) {
        return mViews.get(position);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(container.getContext())
                .inflate(position == 0 ? R.layout.item_card_brush : R.layout.item_card_charge, container, false);
        container.addView(view);
        LinearLayout card = (LinearLayout) view.findViewById(R.id.cardView);
        // The layouts' elevation is the base the ShadowTransformer raises the front card from.
        if (mBaseElevation == 0) {
            mBaseElevation = ViewCompat.getElevation(card);
        }
        if (position == 0) {
            // With no listener set, a tap does nothing.
            view.findViewById(R.id.tvreplace).setOnClickListener(v -> {
                if (mReplaceListener != null) {
                    mReplaceListener.replace();
                }
            });
        }
        // set, not add: position is always below getCount, since the count is the list size.
        mViews.set(position, card);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Cleared so ShadowTransformer no longer finds a removed card through getCardViewAt.
        mViews.set(position, null);
    }
}
