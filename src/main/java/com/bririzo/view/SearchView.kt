/*
 * Search box made of a text field, an icon and a clear button, which onFinishInflate finds by id;
 * that call must come before anything touches those views. Each edit sets the clear button's
 * visibility and passes the new text to the listener. A tap on the icon while the field has focus,
 * the keyboard's search action or Enter all commit the query through doSearch. The clear button is
 * shown by flipping a ViewFlipper to its second child when the layout has one, and otherwise by
 * toggling the button's own visibility.
 */
package com.bririzo.view

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.extension.hideSoftInput
import com.bririzo.extension.gone

class SearchView : LinearLayout,
    View.OnClickListener,
    TextWatcher,
    TextView.OnEditorActionListener
{
    lateinit var iconView: ImageView
    lateinit var textView: EditText
    lateinit var clearButton: ImageButton
    // Null when the layout has no buttons_flipper view or that view is not a ViewFlipper;
    // clearButtonVisible then works on the button itself.
    var buttonFlipper: ViewFlipper? = null

    // Gets every text change and each commit; while null, both are dropped.
    var listener: Listener? = null

    // The setter goes through setText, so afterTextChanged runs and the listener hears the new
    // query.
    var text: String
        get() = textView.text.toString()
        set(value) { textView.setText(value) }

    // With a flipper, child 1 means the clear button is shown and child 0 means it is hidden.
    var clearButtonVisible: Boolean
        get() = buttonFlipper?.let { it.displayedChild == 1 } ?: clearButton.visible
        set(value) {
            if (buttonFlipper != null)
                buttonFlipper?.displayedChild = if (value) 1 else 0
            else
                clearButton.gone = !value
        }

    constructor(context: Context)
        : super(context)

    constructor(context: Context, attrs: AttributeSet?)
        : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()
        textView = findViewById(R.id.search_text) as EditText
        textView.addTextChangedListener(this)
        textView.setOnEditorActionListener(this)
        buttonFlipper = findViewById<View>(R.id.buttons_flipper) as? ViewFlipper
        iconView = findViewById(R.id.search_icon) as ImageView
        clearButton = findViewById(R.id.clear_search) as ImageButton
        // Starts hidden; the first non-empty edit shows it through afterTextChanged.
        clearButton.gone = true
        iconView.setOnClickListener(this)
        clearButton.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_icon -> {
                // The first tap on the icon only focuses the field, and a second tap commits.
                if (textView.isFocused)
                    doSearch()
                else
                    textView.requestFocus()
            }
            // This goes through afterTextChanged, which hides the clear button and reports an
            // empty query.
            R.id.clear_search -> textView.setText("")
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Typing "a" shows the button; deleting back to "" hides it.
        clearButtonVisible = s.length != 0
        if (listener != null) listener!!.onSearchQueryChanged(this, s.toString())
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        when (actionId) {
            // IME_NULL is what arrives when Enter is pressed, so it commits just like the
            // keyboard's search action; it comes for key down and again for key up, and only key
            // down commits.
            EditorInfo.IME_ACTION_SEARCH,
            EditorInfo.IME_NULL -> {
                // A null event commits at once; with a key event only key down commits. Returning
                // true consumes key up as well, so one press never searches twice.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) doSearch()
                return true
            }
            else -> return false
        }
    }

    // Hides the keyboard, then drops focus, then reports the text. Once focus is dropped, the next
    // icon tap refocuses the field instead of committing again.
    private fun doSearch() {
        (getContext() as? Activity)?.hideSoftInput()
        textView.clearFocus()
        listener?.onCommitSearchQuery(this, text)
    }

    interface Listener {
        fun onSearchQueryChanged(searchView: SearchView, query: String)
        fun onCommitSearchQuery(searchView: SearchView, query: String)
    }
}
