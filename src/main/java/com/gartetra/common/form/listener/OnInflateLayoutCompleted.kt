package com.gartetra.common.form.listener

interface OnInflateLayoutCompleted {
    /**
     * Every row has been added, filled and shown or hidden.
     */
    fun completed()
}
