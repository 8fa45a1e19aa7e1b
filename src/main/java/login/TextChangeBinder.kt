package login

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object TextChangeBinder {
    /**
     * Calls afterTextChanged after every edit of the field.
     */
    @JvmStatic
    fun bind(editText: EditText, afterTextChanged: (Editable?) -> Unit) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
