/*
 * Inflates the contacts screen and adds one row per title/email pair to the contacts container,
 * storing the email in each row's tag. The shared click handler reads that tag back, logs the tap
 * with the email as a parameter and asks the system to open a mailto link.
 */
package com.bririzo.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.app.analytics

// Редакция
class EditorialFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_editorial, container, false)

        val contacts = view.findViewById<ViewGroup>(R.id.contacts)
        val items = listOf(
            "Редакция" to "editorial@news.example",
            "Реклама" to "ad@news.example",
            "Спецпроекты" to "projects@news.example",
            "Партнерство" to "partner@news.example",
            "Помочь проекту" to "donate@news.example"
        )
        items.forEach { (title, email) ->
            val contact = inflater.inflate(R.layout.item_editorial_contact, contacts, false)
            val titleView = contact.findViewById<TextView>(R.id.title)
            val emailView = contact.findViewById<TextView>(R.id.email)

            titleView.text = title
            emailView.text = email

            // onClick depends on this tag being the String email. A view without it is ignored.
            contact.tag = email
            contact.setOnClickListener(this)

            contacts.addView(contact)
        }

        return view
    }

    override fun onClick(v: View) {
        val email = v.tag as? String ?: return

        val params = Bundle()
        params.putString("email", email)
        analytics?.logEvent("tap_editorial_email", params)

        // This is guarded because no installed app may handle mailto. The failure is only logged
        // and the screen stays open.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:$email")))
        } catch (ex: Exception) {
            Log.e(javaClass.simpleName, "Failed to open email client", ex)
        }
    }

}
