/*
 * Declares a class that holds the application object and has no other members.
 */
package com.bririzo.location

import com.bririzo.app.MainApplication

class UserLocationService(val app: MainApplication) {

}
