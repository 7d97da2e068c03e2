/*
 * Runs the form library's FormLayout in a themed AppCompatActivity under Robolectric. Each test
 * builds the sign-up form from a JSON file packed into a temporary asset zip, waits for its rows
 * to be inflated, gives the phone row its country list, then drives rows through their view
 * holders. It checks what the form submits, reports or rejects. Every value a row reports is
 * appended to changes through onValueChanged, and a successful submit stores its map in submitted,
 * so assertions read those two fields. The row helpers dereference with !!, so they need buildForm
 * to have finished first.
 */
package com.gartetra.common.form

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Looper
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import com.gartetra.common.R
import com.gartetra.common.form.listener.OnFormActions
import com.gartetra.common.form.model.FormItem
import com.gartetra.common.form.ui.FormLayout
import com.gartetra.common.form.viewholder.VHFormItem
import com.gartetra.common.form.viewholder.VHFormItemAutocompleteTextField
import com.gartetra.common.form.viewholder.VHFormItemButton
import com.gartetra.common.form.viewholder.VHFormItemInternationalPhoneNumber
import gartetra.rmc2.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.HashMap
import java.util.LinkedList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The form library in a plain activity: the app itself does not use it. Form: src/test/resources/forms/signup.json. */
@RunWith(RobolectricTestRunner::class)
class FormLayoutTest {
    /**
     * The theme is set on the activity before setup() runs onCreate, so the form's views are
     * inflated with the app theme; JUnit makes a new instance per test, so each test gets its own
     * activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        .also { it.get().setTheme(gartetra.rmc2.R.style.AppTheme) }.setup().get()
    /**
     * Stays null until onSubmitClick runs, so a null after submit() shows that a rejected form
     * sent nothing.
     */
    private var submitted: HashMap<String, Any?>? = null
    /** What the rows report, in order: row id and value. */
    private val changes = mutableListOf<Pair<String?, Any?>>()

    /** Like an app: a FormLayout with app:formPath, [setUp] before its rows exist, its country list set once they do. */
    private fun buildForm(setUp: FormLayout.() -> Unit = {}): FormLayout {
        // The asset path is passed as an XML attribute, as a layout file would pass it; it names
        // the entry written by testAssetsContext.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.formPath, "forms/signup.json").build()
        // apply runs setUp on the new layout before it gets its listener or is attached to the
        // activity.
        val form = FormLayout(testAssetsContext(), attrs).apply(setUp)
        // The listener is set before setContentView, so reports made once the form is attached
        // reach changes and submitted.
        form.setOnFormAction(object : OnFormActions {
            override fun onSubmitClick(submitMap: HashMap<String, Any?>) { submitted = submitMap }
            override fun onValueChanged(viewHolder: VHFormItem<*, *>, formItem: FormItem?, value: Any?, live: Boolean) { changes += formItem?.id to value }
        })
        activity.setContentView(form)
        // waitFor pumps the main looper until the form says its rows are built; before that, row
        // lookups by id could not succeed.
        waitFor("the form rows") { form.isInflateCompleted }
        // Needs the mobile row to exist, which is why it runs only after the wait.
        setCountries(form)
        return form
    }

    /**
     * An array of two lists gives a row its choices rather than a value: the first list holds the
     * spinner labels and the second holds the keys the value starts with, so position 0 is "+39"
     * and position 1 is "+44".
     */
    private fun setCountries(form: FormLayout) =
        form.setValue("mobile", arrayOf<Any>(LinkedList(listOf("(IT) +39", "(UK) +44")), LinkedList(listOf("+39", "+44"))))

    /** The activity with the test form as its assets: Robolectric's own are the app's (src/main/assets), so the form goes into
     *  a zip added through the framework's hidden AssetManager() and addAssetPath. */
    private fun testAssetsContext(): Context {
        // The zip stands in the place of an APK, so the form must sit under an "assets/" entry to
        // be opened later as forms/signup.json.
        val apk = File.createTempFile("forms", ".zip").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/forms/signup.json"))
            // The JSON comes from the test classpath; !! fails the test at once if that resource
            // is absent.
            javaClass.getResourceAsStream("/forms/signup.json")!!.use { it.copyTo(zip) }
        }
        // This AssetManager holds only the zip, so the wrapper's assets contain the form and none
        // of the app's own files.
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        // Only getAssets is overridden; resources, theme and everything else still come from the
        // activity.
        return object : ContextWrapper(activity) { override fun getAssets() = assets }
    }

    /**
     * An id with no row fails the test with a NullPointerException rather than yielding a null
     * row.
     */
    private fun <T> FormLayout.row(id: String): T = getViewHolderFromId<T>(id)!!
    /**
     * setText on the row's EditText runs its TextWatchers, as typing would.
     */
    private fun FormLayout.type(id: String, text: String) = row<VHFormItemAutocompleteTextField>(id).editText.setText(text)
    /**
     * The passwordRules row's value is HTML: each rule wrapped in a font tag, green when the
     * password meets it and red when it does not.
     */
    private fun FormLayout.prompt() = row<VHFormItem<*, *>>("passwordRules").value

    /**
     * Fills every input row, then submits and compares the whole map.
     */
    @Test
    fun signUpFormBuiltFromItsJsonSubmitsWhatTheUserEntered() {
        val form = buildForm()
        assertEquals(13, form.childCount) // 2 section headers + 11 rows
        form.type("email", "ann@example.com")
        form.type("password", "secret12")
        form.type("confirm", "secret12")
        form.type("nick", "ann")
        // The number is typed with its country key, which the row splits off into the spinner (see
        // the phone test).
        form.row<VHFormItemInternationalPhoneNumber>("mobile").editText.setText("+44 20 7946 0018")
        form.type("work", "0612345678")
        // Clicking the birth row opens a date dialog; getLatestDialog returns the one shown last.
        form.row<VHFormItem<*, *>>("birth").itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // DatePicker months count from 0, so (1990, 2, 2) is 2 March 1990, submitted as
        // "02/03/1990" with the day first.
        dialog.findViewById<DatePicker>(R.id.date_picker).updateDate(1990, 2, 2)
        dialog.findViewById<View>(R.id.date_time_set).performClick()

        form.row<VHFormItemButton>("submit").button.performClick()

        // home and work are sent under the dotted keys contact.home and contact.work, and the
        // empty home as ""; confirm and passwordRules have no key in the map.
        assertEquals(mapOf("email" to "ann@example.com", "password" to "secret12", "nick" to "ann", "mobile" to "+44 20 7946 0018",
            "contact.home" to "", "contact.work" to "0612345678", "birth" to "02/03/1990"), submitted)
    }

    @Test
    fun validatorRejectsEachBadValueThenAcceptsGoodOnes() {
        val form = buildForm()
        form.type("email", "ann.example.com")
        form.type("password", "secretly")
        form.type("confirm", "secretlx")
        form.type("nick", "Ann B")
        form.row<VHFormItemInternationalPhoneNumber>("mobile").editText.setText("+39 12")
        // "secretly" has 8 characters but no digit, so the first rule is green and the second red.
        assertEquals("<font color='#2E7D32'>8 characters</font>, <font color='#D32F2F'>a digit</font>", form.prompt())

        // submit() returns the validation errors; grouping by row id gives the list of messages
        // for each row.
        val errors = form.submit().groupBy({ it.formItem.id }, { it.message })

        val required = activity.getString(R.string.form_required_field)
        assertEquals(mapOf(
            "email" to listOf(activity.getString(R.string.form_invalid_email)),
            "password" to listOf(activity.getString(R.string.form_invalid_password)),
            "confirm" to listOf(activity.getString(R.string.form_invalid_confirm_password)),
            "nick" to listOf("$required: a-z"),
            "mobile" to listOf(activity.getString(R.string.form_invalid_phone)),
            "home" to listOf(required), // alternateField: neither it nor "work" is filled
            "birth" to listOf(required)), errors)
        // The error is also set on the home row's EditText, not only returned.
        assertEquals(required, form.row<VHFormItemAutocompleteTextField>("home").editText.error?.toString())
        assertNull(submitted)

        // Every bad value is replaced; birth is set through setValue with the display string
        // instead of the dialog.
        form.type("email", "ann@example.com")
        form.type("password", "secret12")
        form.type("confirm", "secret12")
        form.type("nick", "ann")
        form.row<VHFormItemInternationalPhoneNumber>("mobile").editText.setText("+39 333 1234567")
        form.type("work", "0612345678")
        form.setValue("birth", "02/03/1990")
        assertEquals("<font color='#2E7D32'>8 characters</font>, <font color='#2E7D32'>a digit</font>", form.prompt())

        // An empty error list goes with onSubmitClick having run, so submitted now holds the map.
        assertEquals(emptyList<Any>(), form.submit())
        assertEquals("+39 333 1234567", submitted!!["mobile"])
    }

    /**
     * referral stays GONE while nick is not "vip"; a hidden row is neither validated nor put in
     * submitMap.
     */
    @Test
    fun rowWithVisibleIfIsShownValidatedAndSentOnlyWhileItsRowHasTheValue() {
        val form = buildForm()
        val referral = form.row<VHFormItem<*, *>>("referral")
        assertEquals(View.GONE, referral.itemView.visibility)
        assertEquals(false, form.submit().any { it.formItem.id == "referral" })

        form.type("nick", "vip")
        // The test calls reloadLayout after each change to nick before it reads the row's
        // visibility.
        form.reloadLayout()
        assertEquals(View.VISIBLE, referral.itemView.visibility)
        assertEquals(true, form.submit().any { it.formItem.id == "referral" })
        // A visible but empty referral row is submitted as "".
        assertEquals("", form.submitMap["referral"])

        // "vipp" no longer matches, so the row is hidden again and its key leaves submitMap.
        form.type("nick", "vipp")
        form.reloadLayout()
        assertEquals(View.GONE, referral.itemView.visibility)
        assertEquals(false, form.submitMap.containsKey("referral"))
    }

    /**
     * setFillObject runs in setUp, before the rows exist: work is filled from the nested contact
     * object, the null mobile leaves its row empty, and nick "vip" is in place when referral's
     * visibility is decided.
     */
    @Test
    fun fillObjectFillsRowsByTheirDottedSubmitKeysBeforeVisibilityIsDecided() {
        val form = buildForm { setFillObject(JSONObject("""{"email": "ann@example.com", "nick": "vip", "referral": "FRIEND",
            "contact": {"work": "0612345678"}, "birth": "02/03/1990", "mobile": null}""")) }

        assertEquals(View.VISIBLE, form.row<VHFormItem<*, *>>("referral").itemView.visibility)
        // filterValues drops the "" of the rows the object did not fill.
        assertEquals(mapOf("email" to "ann@example.com", "nick" to "vip", "referral" to "FRIEND", "contact.work" to "0612345678",
            "birth" to "02/03/1990"), form.submitMap.filterValues { it != "" })
    }

    @Test
    fun phoneNumberValueJoinsTheChosenCountryKeyAndTheNumber() {
        val form = buildForm()
        val phone = form.row<VHFormItemInternationalPhoneNumber>("mobile")

        // The leading "+44" selects spinner position 1 and the rest stays as the number; value
        // joins them again with one space.
        form.setValue("mobile", "+44 20 7946 0018")
        assertEquals(1, phone.spinner.selectedItemPosition)
        assertEquals("20 7946 0018", phone.editText.text.toString())
        assertEquals("+44 20 7946 0018", phone.value)

        // With no space after the key, the row still takes "+39" off the text; the value gets a
        // space after the key and loses the trailing blank.
        phone.editText.setText("+39333 1234567 ") // the country typed with the number picks the country
        assertEquals("333 1234567 ", phone.editText.text.toString())
        assertEquals("+39 333 1234567", phone.value)

        // Changing the spinner changes only the key in the value.
        phone.spinner.setSelection(1)
        assertEquals("+44 333 1234567", phone.value)
        // A blank number gives a null value even while a country is selected.
        phone.editText.setText("  ")
        assertNull(phone.value)
    }

    /**
     * Setting the same path again while the rows are still being built, then letting a second of
     * looper time pass, still leaves 13 children rather than twice that.
     */
    @Test
    fun formPathSetAgainBeforeTheRowsExistBuildsThemOnce() {
        val form = buildForm { setFormPath("forms/signup.json") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(13, form.childCount)
    }

    @Test
    fun reboundRowsReportEachEditOnceAndPickedValuesComeFromTheirOwnLists() {
        val form = buildForm()
        val email = form.row<VHFormItemAutocompleteTextField>("email")
        val phone = form.row<VHFormItemInternationalPhoneNumber>("mobile")
        // a list binds a row again as it scrolls
        form.adapter.onBindViewHolder(email, 1)
        form.adapter.onBindViewHolder(phone, 8)
        setCountries(form)
        // Lets anything the rebinding posted run before changes is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        changes.clear()
        email.editText.setText("a")
        phone.editText.setText("1")
        // One entry per edit shows the extra binds added no second report; the phone value is "+39
        // 1" since country position 0 stays selected.
        assertEquals(listOf("email" to "a", "mobile" to "+39 1"), changes)

        // a suggestion picked from the list filtered by what was typed reports its own result
        form.setValue("email", arrayOf<Any>(LinkedList(listOf("ann@example.com", "bob@example.com")), LinkedList(listOf("ANN", "BOB"))))
        // The adapter's filter works off the main thread and publishes on it, hence the wait for
        // the count to drop to 1.
        val suggestions = email.editText.adapter as ArrayAdapter<*>
        suggestions.filter.filter("bob")
        waitFor("the filtered suggestions") { suggestions.count == 1 }
        // Position 0 of the filtered list is the second suggestion, and the row reports "BOB", its
        // paired result, not "ANN" at index 0 of the unfiltered lists.
        email.editText.onItemClickListener.onItemClick(null, null, 0, 0)
        assertEquals("email" to "BOB", changes.last())

        // a country chosen by its label, and a saved number whose country is not in the list
        form.setValue("mobile", arrayOf<Any>(LinkedList(listOf("39", "44")), LinkedList(listOf("+39", "+44"))))
        // The labels are now "39" and "44", so the Int 44 matches label "44" and selects position
        // 1.
        form.setValue("mobile", 44)
        assertEquals(1, phone.spinner.selectedItemPosition)
        // "+33" is not among the keys, so the spinner keeps +44 and only the number is taken.
        form.setValue("mobile", JSONObject("""{"countryIsoCode": "+33", "number": "612345678"}"""))
        assertEquals("+44 612345678", phone.value)
    }
}
