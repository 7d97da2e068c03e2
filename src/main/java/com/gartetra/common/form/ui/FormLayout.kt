/*
 * Builds a form screen from a form definition read by path and stacks one row view per item
 * vertically inside this layout. The definition goes through FormUtils into the FormAdapter, and
 * rows are then inflated one at a time through a Handler on a staggered delay, each added hidden
 * and filled from an optional JSON fill object. After the last row, visibility is recomputed
 * through FormActions, and rows that newly appear animate in. Adapter callbacks come back here:
 * radio changes re-run visibility, and a button with id "submit" runs validation, which produces
 * either a submit-key map or an error list.
 */
package com.gartetra.common.form.ui

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import com.gartetra.common.R
import com.gartetra.common.form.adapter.FormAdapter
import com.gartetra.common.form.listener.OnAdapterListener
import com.gartetra.common.form.listener.OnFormActions
import com.gartetra.common.form.listener.OnFormButtonClickListener
import com.gartetra.common.form.listener.OnFormLayoutListener
import com.gartetra.common.form.listener.OnInflateLayoutCompleted
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.utils.FormActions
import com.gartetra.common.form.utils.FormFiller
import com.gartetra.common.form.utils.FormFinder
import com.gartetra.common.form.utils.FormType
import com.gartetra.common.form.utils.FormUtils
import com.gartetra.common.form.validator.FormValidator
import com.gartetra.common.form.validator.FormValidatorError
import com.gartetra.common.form.viewholder.VHFormItem
import com.gartetra.common.utils.AnimationUtils
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedList

open class FormLayout : LinearLayout, OnAdapterListener {

    companion object {
        private const val TAG = "FormLayout"
        /**
         * Delay step in milliseconds. Row i is posted at (i + 1) * 15 ms, so with three items the
         * rows appear at 15, 30 and 45 ms.
         */
        private const val ANIMATION_TIME = 15
    }

    // PARAMETERS
    val adapter = FormAdapter()
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, and
     * every row-inflation runnable runs on that thread.
     */
    val formHandler = Handler()

    /**
     * Becomes true only after the last posted row has run and the completion listener has been
     * called.
     */
    var isInflateCompleted = false
        private set

    private var fillObject: JSONObject? = null

    /**
     * View holders in inflation order. Submission, validation, setValue and the finder methods all
     * read this list, and initLayout replaces it with a new list.
     */
    protected open var formItemList: LinkedList<VHFormItem<*, *>> = LinkedList()

    private var formPath: String? = null

    // LISTENERS
    var onError: ((LinkedList<FormValidatorError>) -> Unit)? = null
    private var onInflateLayoutCompleted: OnInflateLayoutCompleted? = null
    private var onFormLayoutListener: OnFormLayoutListener? = null
    private var onFormButtonClickListener: OnFormButtonClickListener? = null

    private var enableAnimations = true

    // ===========================================================
    // CONSTRUCTORS
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    /**
     * Loads a new Animation instance on every read, so each row that appears gets its own
     * animation object.
     */
    val formItemAnimation: Animation?
        get() = AnimationUtils.loadAnimation(context, R.anim.views_transition_in_right)

    val submitMap: HashMap<String, Any?>
        get() {
            val map = HashMap<String, Any?>()
            // A row is submitted only if it has a submit key, a non-null value and is visible. If
            // two rows share a key, the later row in the list overwrites the earlier one.
            formItemList
                .filter { it.submitKey != null }
                .filter { it.value != null }
                .filter { it.isVisible }
                .forEach { item -> item.submitKey?.let { key -> map[key] = item.value } }

            return map
        }

    private fun readAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.FormLayout, 0, 0)?.let {
            try {
                formPath = it.getString(R.styleable.FormLayout_formPath)
            } finally {
                // Recycling in finally returns the TypedArray even if reading the attribute
                // throws.
                it.recycle()
            }
        }
    }

    private fun init(attrs: AttributeSet) {
        // In the layout editor preview, no attributes or form file are read, so the preview stays
        // empty.
        if (isInEditMode) return

        readAttributes(attrs)

        initializeView()
    }

    fun setFormPath(formPath: String) {
        this.formPath = formPath
        initializeView()
    }

    fun initializeView() {
        // With no path set, or if readForm returns null, nothing changes and any rows already
        // shown remain.
        formPath?.let { formPath ->
            orientation = VERTICAL

            val form = FormUtils.readForm(context, formPath)
            if (form != null) {
                // The listener is attached before items are set, so that radio and button
                // callbacks from bound rows reach this layout.
                adapter.onAdapterListener = this
                adapter.setTextColor(form.textColor)
                adapter.setErrorColor(form.errorColor)

                adapter.setFormItems(FormUtils.normalizeForm(form))

                initLayout()
            }
        }
    }

    fun setOnFormAction(onFormAction: OnFormActions) {
        adapter.setOnFormActions(onFormAction)
    }

    fun initLayout() {
        // Rows still pending from an earlier pass are dropped.
        formHandler.removeCallbacksAndMessages(null)
        removeAllViews()

        // A fresh list is used, so rows from the previous pass are not validated or submitted.
        formItemList = LinkedList()

        adapter.clearViewHolders()

        if (adapter.itemCount > 0) {
            val itemCount = adapter.itemCount
            for (i in 0 until itemCount) {
                formHandler.postDelayed({
                    val item = inflateLayout(i)
                    fillViewHolder(item)

                    // This index check compares against adapter.itemCount when the runnable runs.
                    // With zero items nothing is posted, so inflateCompleted and the completion
                    // listener never run.
                    if (i == adapter.itemCount - 1) {
                        inflateCompleted()
                    }
                }, ((i + 1) * ANIMATION_TIME).toLong())
            }
        }
    }

    private fun inflateCompleted() {
        reloadLayout()

        onInflateLayoutCompleted?.completed()

        isInflateCompleted = true
    }

    fun reloadLayout() {
        // The adapter must already hold a view-holder list; a null list throws here.
        adapter.viewHolders!!.let { viewHolders ->
            viewHolders.forEach { viewHolder ->
                val visible = FormActions.isVisible(viewHolder, viewHolders)
                // Clearing first stops an animation left over from an earlier reload before
                // visibility is decided again.
                viewHolder.itemView.clearAnimation()
                if (visible) {
                    // Only rows switching from hidden to visible animate; rows that were already
                    // visible keep their state.
                    if (viewHolder.itemView.visibility != View.VISIBLE) {
                        viewHolder.itemView.visibility = View.VISIBLE
                        val anim = formItemAnimation
                        if (anim != null && enableAnimations) {
                            viewHolder.itemView.startAnimation(anim)
                        }
                    }
                } else {
                    viewHolder.itemView.visibility = View.GONE
                }

                // Records the computed visibility on the holder itself, separately from the view's
                // visibility.
                viewHolder.setVisible(visible)
            }
        }
    }

    open protected fun inflateLayout(position: Int): VHFormItem<*, *> {
        val itemViewType = adapter.getItemViewType(position)
        val formType = FormType.getType(itemViewType)
        val formItem = adapter.getItem(position)

        val viewHolder = inflateView(formItem, formType, position)
        adapter.onBindViewHolder(viewHolder, position)
        addView(viewHolder.itemView)

        formItemList.add(viewHolder)

        adapter.addViewHolder(viewHolder)
        // Rows start GONE so that reloadLayout alone decides which rows appear and which ones
        // animate.
        viewHolder.itemView.visibility = View.GONE

        onFormLayoutListener?.layoutInflated(viewHolder, formItem)

        return viewHolder
    }

    fun forceLayoutReload() {

    }

    fun fillViewHolder(vhFormItem: VHFormItem<*, *>) {
        // Filling happens only when a fill object is set and the filler returns a non-null value
        // for this item. formItem must already be bound.
        fillObject?.let { fillObject ->
            FormFiller.getValueFromFormItem(fillObject, vhFormItem.formItem!!)?.let { value ->
                (vhFormItem as VHFormItem<Any, *>).setValue(value)
            }
        }
    }

    open protected fun inflateView(formItem: FormItem, formType: FormType, position: Int): VHFormItem<*, *> {
        // The default ignores formItem and formType and asks the adapter using the position's view
        // type; subclasses can override it.
        return adapter.onCreateViewHolder(this, adapter.getItemViewType(position))
    }

    override fun onDetachedFromWindow() {
        // Dropping pending runnables stops rows from being added after the view leaves the window.
        formHandler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    fun setOnFormLayoutListener(onFormLayoutListener: OnFormLayoutListener?) {
        this.onFormLayoutListener = onFormLayoutListener
    }

    fun setOnFormButtonClickListener(onFormButtonClickListener: OnFormButtonClickListener?) {
        this.onFormButtonClickListener = onFormButtonClickListener
    }

    fun setOnInflateLayoutCompleted(onInflateLayoutCompleted: OnInflateLayoutCompleted?) {
        this.onInflateLayoutCompleted = onInflateLayoutCompleted
    }

    override fun onRadioChanged(viewHolder: VHFormItem<*, *>, formItem: FormItem?, radioButton: RadioButton?, isChecked: Boolean) {
        // When the changed radio currently shows an error and its item uses "alternateField"
        // validation, the error on the linked item named by validationCheckId is cleared.
        if (radioButton != null && radioButton.error != null) {
            // Validación del otro checkbox
            if (formItem!!.validationKeyPath == "alternateField") {
                val alternateViewHolder = FormFinder.getViewHolderFromId<VHFormItem<*, *>>(formItemList, formItem.validationCheckId!!)
                alternateViewHolder?.setError(null)
            }
        }

        adapter.onValueChanged(viewHolder, formItem, isChecked, true)

        // Visibility is recomputed because other rows' visibility can depend on the new value.
        reloadLayout()
    }

    override fun onButtonClick(viewHolder: VHFormItem<*, *>, formItem: FormItem?, button: Button?) {
        if (formItem?.id == "submit") {
            submit()
        } else {
            onFormButtonClickListener?.onButtonClick(formItem, button)
        }
    }

    /**
     * With no validation errors, the submit map goes to the adapter's form actions; otherwise the
     * error list goes to onError. The list is returned in both cases.
     */
    open fun submit(): LinkedList<FormValidatorError> {
        val validationList = FormValidator.validate(formItemList)

        if (validationList.size == 0) {
            adapter.onFormActions?.onSubmitClick(submitMap)
        } else {
            onError?.invoke(validationList)
        }

        return validationList
    }

    fun <T> setValue(submitKey: String, value: T) {
        // Only the first row with a matching key is set, through an unchecked cast; a key that
        // matches no row does nothing.
        formItemList
            .firstOrNull { it.submitKey != null && it.submitKey!! == submitKey }
            ?.let {
                (it as VHFormItem<T, *>).setValue(value)
            }
    }

    // region FIND VIEWHOLDER

    fun <T> getViewHolderFromSubmitKey(submitKey: String): T? {
        return FormFinder.getViewHolderFromSubmitKey(formItemList, submitKey)
    }

    fun <T> getVisibleViewHolderFromSubmitKey(submitKey: String): T? {
        return FormFinder.getVisibleViewHolderFromSubmitKey(formItemList, submitKey)
    }

    fun <T> getViewHolderFromId(id: String): T? {
        return FormFinder.getViewHolderFromId(formItemList, id)
    }

    // endregion

    // region SET FILL OBJECT
    /**
     * @param fillObject container from which the JSONObject used to fill the form is read
     */
    fun setFillObject(fillObject: Any) {
        // The fill object is applied in fillViewHolder as each row is inflated, so it must be set
        // before initLayout runs to affect those rows.
        this.fillObject = FormFiller.getJsonObjectFromContainer(fillObject)
    }

    fun setFillObject(fillObject: JSONObject) {
        this.fillObject = fillObject
    }
    //endregion

    fun setEnableAnimations(enableAnimations: Boolean) {
        // This affects only rows that become visible in later reloads.
        this.enableAnimations = enableAnimations
    }
}
