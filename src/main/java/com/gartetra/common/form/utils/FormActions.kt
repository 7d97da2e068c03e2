package com.gartetra.common.form.utils

import com.gartetra.common.form.viewholder.VHFormItem

/**
 * Row visibility. A row with visibleIfId is shown only while the row with that id is shown and has
 * a value: equal to visibleIfValue when set, else any non-empty value (false counts as empty). A row
 * whose visibleIfId matches no row is hidden; rows without visibleIfId are always shown.
 */
object FormActions {

    @JvmStatic
    fun isVisible(viewHolder: VHFormItem<*, *>, viewHolders: List<VHFormItem<*, *>>): Boolean =
        isVisible(viewHolder, viewHolders, HashSet())

    // visited stops a chain of rows that depend on each other in a circle.
    private fun isVisible(viewHolder: VHFormItem<*, *>, viewHolders: List<VHFormItem<*, *>>, visited: MutableSet<VHFormItem<*, *>>): Boolean {
        val dependencyId = viewHolder.formItem?.visibleIfId ?: return true
        if (!visited.add(viewHolder)) return false
        val dependency = FormFinder.getViewHolderFromId<VHFormItem<*, *>>(viewHolders, dependencyId) ?: return false
        if (!isVisible(dependency, viewHolders, visited)) return false
        val value = dependency.value
        val expected = viewHolder.formItem?.visibleIfValue
        return if (expected != null) value?.toString() == expected else when (value) {
            null -> false
            is Boolean -> value
            else -> value.toString().isNotEmpty()
        }
    }
}
