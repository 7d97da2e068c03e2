/*
 * Lets a RecyclerView drive a GridLayoutAnimationController by giving each child a grid row and
 * column, worked out from its index and the GridLayoutManager span count; without an adapter or a
 * grid layout manager it falls back to RecyclerView's default per-child parameters.
 */
package gartetra.rmc2.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.GridLayoutAnimationController

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * An extension of the {@link RecyclerView} that makes use of the {@link GridLayoutAnimationController}.
 */
class GridRecyclerViewAnimated : RecyclerView {
    override fun attachLayoutAnimationParameters(child: View?,
                                                 params: ViewGroup.LayoutParams?,
                                                 index: Int, count: Int) {
        if (adapter != null && layoutManager is GridLayoutManager) {
            var animationParams = params?.layoutAnimationParameters as GridLayoutAnimationController.AnimationParameters?

            if (animationParams == null) {
                animationParams = GridLayoutAnimationController.AnimationParameters()
                params?.layoutAnimationParameters = animationParams
            }

            animationParams.count = count
            animationParams.index = index

            val columns: Int = (layoutManager as GridLayoutManager).spanCount
            animationParams.columnsCount = columns
            // Rounds up, so a partial row still counts: 7 children over 3 columns gives (7 + 2) /
            // 3 = 3 rows.
            animationParams.rowsCount = (count + columns - 1) / columns

            // Positions are counted back from the last child, so the final row is full and any
            // short row sits at the top. With count 7 and 3 columns, index 6 lands at row 2,
            // column 2, index 1 at row 1, column 0, and index 0 at row 0, column 2.
            val invertedIndex = count - 1 - index
            animationParams.column = columns - 1 - invertedIndex % columns
            animationParams.row = animationParams.rowsCount - 1 - invertedIndex / columns

        } else {
            super.attachLayoutAnimationParameters(child, params, index, count)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
