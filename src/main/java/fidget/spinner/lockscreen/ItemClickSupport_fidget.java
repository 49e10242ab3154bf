/*
 * Routes taps on a RecyclerView's rows to a single listener. The constructor hooks child
 * attachment so that each row view gets the one shared click listener as it attaches. That
 * listener finds the row's holder and passes its adapter position on.
 */
package fidget.spinner.lockscreen;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item clicks for a RecyclerView: every row attached to it reports a tap with its adapter position.
 */
public class ItemClickSupport_fidget {

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that arrive before setOnItemClickListener is called, or after it is set to
            // null, are ignored.
            if (mOnItemClickListener != null) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
                // getAdapterPosition returns NO_POSITION (-1) while the adapter has pending
                // changes, and that value is passed on unchanged.
                mOnItemClickListener.onItemClicked(mRecyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private ItemClickSupport_fidget(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The listener is set again on every attach, which also covers recycled rows, since a
        // reused view is attached again.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport_fidget addTo(RecyclerView view) {
        return new ItemClickSupport_fidget(view);
    }

    public ItemClickSupport_fidget setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
