package com.bradavan.romantoothbrush.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradavan.romantoothbrush.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that inflates the layout, injects views and resources and then calls
 * initfragment; create it through builder() so injection runs.
 */
public final class InspectionFragment_ extends InspectionFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only while init_ runs so the listener registration goes to
        // this fragment's own notifier, then the previous one is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView or after onDestroyView rather than querying a detached
        // view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // The base class returns no view, so the layout is inflated here with attachToRoot
            // false because the fragment manager adds it.
            contentView_ = inflater.inflate(R.layout.fragment_inspection, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Injected views are nulled after the base class has removed the observer, so no stale
        // view is held past the view lifecycle.
        parentlayout = null;
        llViewPagerDots = null;
        mViewPager = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Colors and inflater come from the activity, so init_ must run while the fragment is
        // attached.
        selcolor = ContextCompat.getColor(getActivity(), R.color.text_sel);
        notselcolor = ContextCompat.getColor(getActivity(), R.color.text_nor);
        layoutInflater = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires view injection, which ends in initfragment, once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static InspectionFragment_.FragmentBuilder_ builder() {
        return new InspectionFragment_.FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        parentlayout = ((LinearLayout) hasViews.findViewById(R.id.inspectionfragment));
        llViewPagerDots = ((LinearLayout) hasViews.findViewById(R.id.viewPagerCountDots));
        mViewPager = ((ViewPager) hasViews.findViewById(R.id.viewPager));
        List<TextView> list_textViews = new ArrayList<TextView>();
        TextView view_tvbrush = ((TextView) hasViews.findViewById(R.id.tvbrush));
        TextView view_tvcharge = ((TextView) hasViews.findViewById(R.id.tvcharge));
        // Each tab is added and wired only if present in the layout, so textViews may hold fewer
        // than two entries.
        if (view_tvbrush!= null) {
            list_textViews.add(view_tvbrush);
            view_tvbrush.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    InspectionFragment_.this.OnClick(view);
                }

            });
        }
        if (view_tvcharge!= null) {
            list_textViews.add(view_tvcharge);
            view_tvcharge.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    InspectionFragment_.this.OnClick(view);
                }

            });
        }
        textViews = list_textViews;
        // Called last so every injected field is set before the setup code uses it.
        initfragment();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<InspectionFragment_.FragmentBuilder_, InspectionFragment>
    {


        @Override
        public InspectionFragment build() {
            InspectionFragment_ fragment_ = new InspectionFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
