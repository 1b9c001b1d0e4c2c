package com.app.unito.common;

/**
 * App-wide constants. BASE_URL2, MQTT_URL and MQTT_PORT are replaced at run time by the base-URL
 * service (HomeActivity, SettingFragment), so they are not final.
 */
public class Const {

    /** REST base, without a trailing slash; callers append "/unito/...". */
    public static String BASE_URL2 = "https://api-web.service.example";
    /** MQTT broker host and TLS port of the cloud link. */
    public static String MQTT_URL = "mqtt.service.example";
    /**
     * 8883 is the usual port for MQTT over TLS.
     */
    public static int MQTT_PORT = 8883;

    /** Service-call endpoints (full URLs) and their Authorization values. The keys are placeholders. */
    public static final String SERVICE_URL_REGULAR_API = "https://service.example/Unito/Service.asmx/ServiceCall";
    public static final String SERVICE_URL_REGULAR_AUTHENTICATION_KEY = "REGULAR-SERVICE-KEY";
    public static final String SERVICE_URL_TEST_API = "https://test.service.example/Unito/Service.asmx/ServiceCall";
    public static final String SERVICE_URL_TEST_AUTHENTICATION_KEY = "TEST-SERVICE-KEY";

    /** Hub token sent to the base-URL service before a hub is known (placeholder). */
    public static final String UNITO_HUB_TOKEN_FIXED = "UNITO-HUB-TOKEN";

    /** Firmware subsystems: the water system, and the hub in front of it. */
    public static final String UNITO_WATER_SYSTEM = "WaterSystem";
    public static final String UNITO_SUB_SYSTEM = "Hub";

    /** Category of the request in flight (Unito.msgCategory). */
    public static final String TYPE_GET = "GET";
    public static final String TYPE_SET = "SET";

    /** Shop page types, passed under SHOP_PAGE_TYPE. */
    public static final String SHOP_PAGE_TYPE = "SHOP_PAGE_TYPE";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_FILTER = 1;
    public static final int TYPE_CO2 = 2;
    public static final int TYPE_DIS_INFECTION = 3;
    public static final int TYPE_FLAVORED = 4;
    public static final int TYPE_FLAVORED_DIS_INFECTION = 5;

    /** Timer ids, same values as TimerFragment.TIMER1/TIMER2. */
    public static final int TIMER1 = 1;
    public static final int TIMER2 = 2;
    /** Enable flag of a timer interval row (index 4). */
    public static final int TIMER_ENABLE = 1;
    /**
     * Row index 4 holds one of these. Only TIMER_ENABLE sets bit 7 of the on byte.
     */
    public static final int TIMER_DISABLE = 0;

    /** Dashboard tile filter types (DashboardModel.filterType; -1 means none). */
    public static final int DASHBOARD_FILTER_BOILING_WATER = 1;
    public static final int DASHBOARD_FILTER_CHILLED_WATER = 2;
    public static final int DASHBOARD_FILTER_SPARKLING_WATER = 3;
    public static final int DASHBOARD_FILTER_FLAVOURED_WATER = 4;

    /** Exactly one character; DashboardAdapter spans it. */
    public static final String DEGREE = "\u00B0";

    /** Soda level byte; same values as the knob positions, so the knob's default (4) is medium. */
    public static final int SODA_LEVEL_LOW = 2;
    public static final int SODA_LEVEL_MEDUIM = 4;
    public static final int SODA_LEVEL_HIGH = 6;

    /** Filter capacities in litres, sent divided by CONSUMABLE_FILTER_RESOLUTION to fit a byte. */
    public static final float CONSUMABLE_FILTER_RESOLUTION = 100f;
    /**
     * For example, 2000 litres is sent as 20. A byte allows up to 25500 litres.
     */
    public static final float CONSUMABLE_MYAQUA = 2000f;
    /**
     * 3000 litres is sent as 30.
     */
    public static final float CONSUMABLE_UNITO_A1 = 3000f;
    public static final float CONSUMABLE_UNITO_B1 = 3000f;
    public static final float CONSUMABLE_BWTV = 2500f;
    public static final float CONSUMABLE_BWTX = 3000f;
    /** CO2 cylinder contents in grams, sent as (grams - 200) / 2. */
    public static final float CONSUMABLE_CO2 = 425f;
    public static final float CONSUMABLE_CO2_RND_CN = 600f;
    /** Flavour pouch volume in ml, sent divided by its resolution. */
    public static final float CONSUMABLE_FLAVOR_POUCH = 1000f;
    /**
     * For example, 1000 ml over a resolution of 10 is sent as 100.
     */
    public static final float CONSUMABLE_FLAVOR_POUCH_RESOLUTION = 10f;
    /** CO2 grams of a replaced tank, sent divided by 10. */
    public static final int DEFAULT_CO2_REPLACE = 425;
}
