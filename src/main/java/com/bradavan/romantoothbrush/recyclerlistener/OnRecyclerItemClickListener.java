/*
 * Turns raw touches on a RecyclerView into click, long-press and down callbacks that carry the
 * ViewHolder under the finger. Each touch passed to this listener goes through a
 * GestureDetectorCompat, whose inner gesture listener finds the child view at the event's
 * coordinates and hands its holder to an overridable hook. Subclasses override only the hooks they
 * need. T must be the adapter's ViewHolder type, since holders are cast to it unchecked.
 */
package com.bradavan.romantoothbrush.recyclerlistener;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class OnRecyclerItemClickListener<T> implements RecyclerView.OnItemTouchListener {

    private  GestureDetectorCompat mGestureDetector;
    private GestureDetectorCompat longmGestureDetector;

    private RecyclerView recyclerView;




    public class ItemTouchHelperGestureListener extends  GestureDetector.SimpleOnGestureListener{

      @Override
      public boolean onSingleTapUp(MotionEvent event){
          // Returns null when the tap lands on no item, such as padding between rows, and then no
          // hook is called.
          View child=recyclerView.findChildViewUnder(event.getX(),event.getY());
          if (child!=null){
              T vh= (T) recyclerView.getChildViewHolder(child);
              onItemClick(vh);
          }
          return true;
      }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                T vh = (T) recyclerView.getChildViewHolder(child);
                onLongClick(vh);
            }

        }

        @Override
        public boolean onDown(MotionEvent e) {
            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                T vh = (T) recyclerView.getChildViewHolder(child);
                onDownPress(vh);
            }
            return super.onDown(e);
        }
    }



    public OnRecyclerItemClickListener(RecyclerView recyclerView){
        this.recyclerView=recyclerView;
        mGestureDetector=new GestureDetectorCompat(recyclerView.getContext(),new ItemTouchHelperGestureListener());
    }

    /**
     * Feeds every event to the detector but returns false, so the RecyclerView still handles
     * scrolling itself.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
     return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        mGestureDetector.onTouchEvent(e);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
    /**
     * Empty by default; subclasses override it.
     */
    public void onItemClick(T vh){

    }
    public void  onLongClick(T vh){

    }

    public void onDownPress(T vh){

    }
}
