package com.gartetra.common.form.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.common.form.listener.OnFormActions;
import com.gartetra.common.form.model.FormItem;
import com.gartetra.common.form.utils.FormItemUtils;
import com.gartetra.common.form.utils.FormUtils;

/**
 * Base of the form rows. T is what setValue takes and getValue gives here; V is the type a row
 * narrows getValue to. Written in Java so that Kotlin code sees getValue/setValue as the property
 * value and isVisible/setVisible as isVisible, while rows override the methods.
 */
public abstract class VHFormItem<T, V> extends RecyclerView.ViewHolder {

    @Nullable
    private FormItem formItem;

    @Nullable
    private OnFormActions onFormActions;

    private boolean visible = true;

    public VHFormItem(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Called by the adapter for the row's item; subclasses fill their views after calling it.
     */
    public void bindView(@NonNull FormItem formItem) {
        this.formItem = formItem;
    }

    @Nullable
    public FormItem getFormItem() {
        return formItem;
    }

    @Nullable
    public String getSubmitKey() {
        return formItem != null ? formItem.getSubmitKey() : null;
    }

    @Nullable
    public abstract T getValue();

    /**
     * Rows without an editable value ignore it.
     */
    public void setValue(@Nullable T value) {
    }

    /**
     * Whether the row is shown, as decided by FormLayout.reloadLayout; hidden rows are neither
     * validated nor submitted.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Shows the validation message on the row; null clears it. Rows with a field override it.
     */
    public void setError(@Nullable CharSequence errorMessage) {
    }

    /**
     * The form's text colour: applied here to every TextView of the row except buttons.
     */
    public void setTextColor(int color) {
        setTextColor(itemView, color);
    }

    private static void setTextColor(View view, int color) {
        if (view instanceof TextView && !(view instanceof Button)) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColor(group.getChildAt(i), color);
            }
        }
    }

    public void setPlaceHolder(@NonNull CharSequence placeHolderMessage) {
    }

    /**
     * Receives the row's value changes; set by the adapter.
     */
    @Nullable
    public OnFormActions getOnFormActions() {
        return onFormActions;
    }

    public void setOnFormActions(@Nullable OnFormActions onFormActions) {
        this.onFormActions = onFormActions;
    }

    /**
     * Sets the text, with "[R.string.name]" placeholders replaced when the item uses resources,
     * and the item's own text colour when it has one.
     */
    protected void setTextViewStyle(@NonNull FormItem formItem, @NonNull TextView textView, @Nullable String text) {
        if (text != null && formItem.useResources()) {
            text = FormUtils.replaceStringResources(textView.getContext(), text);
        }
        FormItemUtils.setText(textView, text);
        Integer color = FormItemUtils.parseColor(formItem.getTextColor());
        if (color != null) {
            textView.setTextColor(color);
        }
    }
}
