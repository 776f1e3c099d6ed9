/*
 * Generic presenter contract: it holds a nullable view of type V and can be destroyed or asked to
 * reload.
 */
package com.bririzo.app

interface Presenter<V> {
    var view: V?
    fun destroy()
    fun requestReload()
}
