/*
 * Data-free marker that FooterItemAdapter recognises to show the menu footer.
 */
package com.bririzo.menu.recycler

class FooterItem
