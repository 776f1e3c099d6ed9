package com.bririzo.settings.recycler

/**
 * Marker for the settings footer row with the social links; it carries no data and no id.
 */
class FooterItem
