/*
 * Shows a form for proposing a new map place. On creation it loads the available place types
 * asynchronously into a picker, with a placeholder entry at the front. Tapping add reads the
 * picker, name and address, validates them, and then submits through the app's places service.
 * While the request is running, the add button stays disabled. On success it logs an analytics
 * event, shows a toast and closes the screen; on error it shows the error and re-enables the
 * button.
 */
package com.bririzo.map

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.extension.visible
import com.bririzo.util.ActivityUtil
import com.bririzo.view.SpinnerPickerView
import rx.Observer
import rx.android.schedulers.AndroidSchedulers

class AddPlaceActivity : AppCompatActivity(), View.OnClickListener {

    // ========= PRIVATE FIELDS =========

    private lateinit var selectorView: SpinnerPickerView

    private lateinit var nameView: EditText

    private lateinit var addressView: EditText

    private lateinit var addButton: Button

    // ========= ACTIVITY METHODS =========

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation request is made before super.onCreate and before the layout is set.
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_place)

        val backButton = findViewById<ImageButton>(R.id.back)
        val closeButton = findViewById<ImageButton>(R.id.close)
        // A floating window shows only the close button, while a full-screen one shows only the
        // back button.
        if (window.isFloating) {
            backButton.visible = false
        } else {
            closeButton.visible = false
        }

        addButton = findViewById(R.id.add)

        backButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        addButton.setOnClickListener(this)

        selectorView = findViewById(R.id.picker)
        nameView = findViewById(R.id.name)
        addressView = findViewById(R.id.address)

        val fonts = this.mainApp.fonts
        fonts.setFont(nameView, R.string.font_geometria)
        fonts.setFont(addressView, R.string.font_geometria)
        fonts.setFont(addButton, R.string.font_geometria_bold)

        queryPlaceTypes();
    }

    // ========= USER INTERFACE CALLBACKS =========

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back, R.id.close -> {
                finish()
            }
            R.id.add -> {
                requestAddPlace()
            }
        }
    }

    // ========= PRIVATE METHODS =========

    private fun requestAddPlace() {
        // With no selection the type becomes -1, which validate rejects just like the placeholder
        // item.
        val type = selectorView.selectedItemId ?: -1L
        val name = nameView.text.toString()
        val address = addressView.text.toString()
        if (validate(type, name, address)) {
            addPlace(type, name, address)
        }
        else {
            Toast.makeText(
                this, R.string.add_place_validation_failed,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun queryPlaceTypes() {
        // Results are moved to the main thread because both callbacks touch views.
        this.mainApp.places.queryPlaceTypes()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<List<PlaceType>> {

                override fun onCompleted() {
                }

                override fun onError(e: Throwable) {
                    Toast.makeText(this@AddPlaceActivity, getString(R.string.error_body, e.localizedMessage),
                        Toast.LENGTH_LONG).show()
                }

                override fun onNext(items: List<PlaceType>) {
                    // The placeholder uses id -1 so that leaving it selected fails validation.
                    selectorView.items = listOf(PlaceType(-1, "Тип объекта")) + items
                }
            })
    }

    private fun addPlace(type: Long, name: String, address: String) {
        // This prevents duplicate submissions; the button is re-enabled only in onError, since
        // success closes the screen.
        addButton.isEnabled = false

        this.mainApp.places.submitPlace(type, name, address)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : rx.Observer<Boolean> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    Toast.makeText(this@AddPlaceActivity, "Ошибка при добавлении места: $e",
                        Toast.LENGTH_LONG).show()
                    addButton.isEnabled = true
                }

                // The Boolean value is not examined, so any emitted item is treated as success.
                override fun onNext(t: Boolean) {
                    // Analytics failures are caught so they cannot stop the toast and finish.
                    try {
                        val params = Bundle()
                        params.putLong("type", type)
                        params.putString("name", name)
                        params.putString("address", address)
                        this@AddPlaceActivity.analytics.logEvent("submitted_new_place", params)
                    }
                    catch (e: Exception) {
                        Log.e("AddPlaceActivity", "Analytics error", e)
                    }
                    Toast.makeText(
                        this@AddPlaceActivity,
                        "Ваш запрос успешно отправлен. Место появится на карте после модерации.",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            })
    }

    /**
     * The fields are checked in order: a negative type, then a blank name, then a blank address
     * each fail; otherwise validation passes.
     */
    private fun validate(type: Long, name: String?, address: String?): Boolean {
        return when {
            type < 0 -> false
            name.isNullOrBlank() -> false
            address.isNullOrBlank() -> false
            else -> true
        }
    }

}
