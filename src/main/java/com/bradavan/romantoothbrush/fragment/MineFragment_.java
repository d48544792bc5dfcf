package com.bradavan.romantoothbrush.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that wires the annotated views and clicks; instances must come from builder() or this
 * class, not MineFragment, or nothing is bound.
 */
public final class MineFragment_
    extends MineFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so init_ registers with it, then restores the
        // previous one so nested injections are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so lookups return null
        // instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass returns null by default, so the layout named in @EFragment is inflated
        // instead.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_mine, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The superclass runs first so the listener is removed before the view fields are cleared.
        super.onDestroyView();
        contentView_ = null;
        userIv = null;
        nameTv = null;
        pointTv = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged, which binds views and then calls initfragment; this is what runs
        // @AfterViews code once per view creation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id; a missing id leaves the field null and its click listener
        // is skipped below.
        userIv = ((ImageView) hasViews.findViewById(R.id.ivuser));
        nameTv = ((TextView) hasViews.findViewById(R.id.tvname));
        pointTv = ((TextView) hasViews.findViewById(R.id.tvponit));
        View view_layout_store = hasViews.findViewById(R.id.layout_store);
        View view_layout_point = hasViews.findViewById(R.id.layout_point);
        View view_layout_set = hasViews.findViewById(R.id.layout_set);
        View view_layout_about = hasViews.findViewById(R.id.layout_about);
        if (userIv!= null) {
            userIv.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MineFragment_.this.OnClick(view);
                }

            });
        }
        if (view_layout_store!= null) {
            view_layout_store.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MineFragment_.this.OnClick(view);
                }

            });
        }
        if (view_layout_point!= null) {
            view_layout_point.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MineFragment_.this.OnClick(view);
                }

            });
        }
        if (view_layout_set!= null) {
            view_layout_set.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MineFragment_.this.OnClick(view);
                }

            });
        }
        if (view_layout_about!= null) {
            view_layout_about.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    MineFragment_.this.OnClick(view);
                }

            });
        }
        // Called last so initfragment sees every view field already bound.
        initfragment();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, MineFragment>
    {


        @Override
        public MineFragment build() {
            MineFragment_ fragment_ = new MineFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
