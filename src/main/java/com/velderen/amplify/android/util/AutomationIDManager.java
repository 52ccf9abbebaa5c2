package com.velderen.amplify.android.util;

import android.content.Context;

import com.velderen.amplify.util.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to manage resource ids of the UI elements in all important xml files, that should be accessible
 * by automation tools and should have same resource id in all builds.
 * <p>
 * Every time we decide to expose one more UI element that should have certain resource id in all
 * versions of the app, this element should be added here as an entry of the key to id name map.
 */
public enum AutomationIDManager {
    /**
     * Enum singleton: the map is filled once while the enum class initializes and is never written
     * afterward, so concurrent reads need no lock.
     */
    INSTANCE;

    private Map<String, String> uiIdByKey = new HashMap<>();

    /**
     * Maps a logical key to an Android resource of type "id" named in the table. Returns -1 for a
     * key with no entry, without touching resources.
     */
    public static int getIdResourceId(Context context, String poolId) {
        String key = INSTANCE.uiIdByKey.get(poolId);
        return key == null ? -1 : ResourceUtils.getResId(context, "id", key);
    }

    /**
     * Returns null for an unmapped key. Otherwise returns the entry name the framework reports for
     * the resolved id.
     */
    public static String getIdAsString(Context context, String poolId) {
        int resourceId = getIdResourceId(context, poolId);
        if (-1 == resourceId) return null;
        return getStringFromResourceId(context, resourceId);
    }

    private static String getStringFromResourceId(Context context, int resourceId) {
        return context.getResources().getResourceEntryName(resourceId);
    }

    /**
     * Keys must be unique, because a repeated put silently replaces the earlier name. Each value
     * is looked up by name as an "id" resource.
     */
    AutomationIDManager() {
        uiIdByKey.put("mob_sh_pref_loyalty_id", "CMS_SETTINGS_loyalty_id");
        uiIdByKey.put("mob_sh_pref_screen_orientation_key", "CMS_SETTINGS_screen_orientation");
        uiIdByKey.put("mob_sh_pref_language_key", "CMS_SETTINGS_language");
        uiIdByKey.put("mob_sh_pref_alert_vibrate_key", "CMS_SETTINGS_alert_vibrate");
        uiIdByKey.put("mob_sh_pref_alert_sound_key", "CMS_SETTINGS_alert_sound");
        uiIdByKey.put("mob_sh_pref_autoconnect_wifi_key", "CMS_SETTINGS_autoconnect_wifi");
        uiIdByKey.put("mob_sh_pref_app_debug", "CMS_SETTINGS_debug");
        uiIdByKey.put("mob_sh_pref_loyalty_id_text", "CMS_LOYALTY_ID_input");

        uiIdByKey.put("mob_sh_menu_list_item_id_prefix", "CMS_ITEM_LIST_item_");
        uiIdByKey.put("mob_sh_menu_list_item_description", "CMS_ITEM_LIST_Item_Description");
        uiIdByKey.put("mob_sh_menu_list_item_price", "CMS_ITEM_LIST_Item_Price");

        uiIdByKey.put("mob_sh_pref_retailer_id", "CMS_ADV_SETTINGS_retailer_id");
        uiIdByKey.put("mob_sh_pref_ssid", "CMS_ADV_SETTINGS_ssid");
        uiIdByKey.put("mob_sh_pref_me_hostname", "CMS_ADV_SETTINGS_me_hostname");
        uiIdByKey.put("mob_sh_pref_me_port", "CMS_ADV_SETTINGS_me_port");
        uiIdByKey.put("mob_sh_pref_wifi_password", "CMS_ADV_SETTINGS_wifi_password");
        uiIdByKey.put("mob_sh_pref_ssl", "CMS_ADV_SETTINGS_ssl");
        uiIdByKey.put("mob_sh_pref_home_screen", "CMS_ADV_SETTINGS_home_screen");
        uiIdByKey.put("mob_sh_pref_wifi_security_key", "CMS_ADV_SETTINGS_wifi_security_key");

        uiIdByKey.put("home_menu_1_id_key", "CMS_NAV_home");
        uiIdByKey.put("home_menu_2_id_key", "CMS_NAV_settings");
        uiIdByKey.put("home_menu_3_id_key", "CMS_NAV_help");
        uiIdByKey.put("home_menu_4_id_key", "CMS_NAV_about");
    }
}
