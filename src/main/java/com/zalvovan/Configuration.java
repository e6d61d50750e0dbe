package com.zalvovan;

import android.text.TextUtils;

import com.zalvovan.core.ConfigurationImpl;

import java.util.Locale;

/**
 * The Configuration provides configurations.
 */
public class Configuration {
  static final String TAG = "Configuration";

  /**
   * Whether to clear the fullscreen flag.<br>
   * (It is a default value)
   */
  public static boolean IS_CLEAR_FULLSCREEN = true;

  /**
   * Whether to hide the title bar of Notice.<br>
   * (It is a default value)
   */
  public static boolean IS_HIDDEN_NOTICE_TITLE_BAR = false;

  /**
   * The default theme of UI views.<br>
   * (It is a default value)
   */
  public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

  /**
   * Flag for the case where both Kakao SDK version 1 and version 2 are included.
   *
   * This value is true by default.
   */
  public static boolean EXCEPTION_KAKAO_SDK_INCLUDED_BOTH_VER_1_AND_VER_2 = true;

  /**
   * Whether to use Kakao SDK version 2.
   *
   * This value is false by default.
   */
  public static boolean USE_KAKAO_SDK_VERSION_2 = false;

  /**
   * The type of SDK.
   */
  public enum SDKType {
    /**
     * The default SDK.
     */
    Default,
    NChina;

    /**
     * Gets the SDK Type.
     *
     * @param type the name for SDK type
     * @return the {@code SDKType} instance.
     */
    public static SDKType get(String type) {
      if (TextUtils.isEmpty(type)) {
        return Default;
      }
      for (SDKType t : SDKType.values()) {
        if (t.name().toLowerCase(Locale.ENGLISH).equals(type.toLowerCase(Locale.ENGLISH)))
          return t;
      }
      return Default;
    }
  }

  public enum Language {
    NONE("", null),
    KOREAN("ko-kr", new Locale("ko", "KR")),
    JAPANESE("ja-jp", new Locale("ja", "JP")),
    ENGLISH("en-us", new Locale("en", "US")),
    THAI("th-th", new Locale("th", "TH")),
    SIMPLIFIED_CHINESE("zh-cn", new Locale("zh", "CN")),
    TRADITIONAL_CHINESE("zh-tw", new Locale("zh", "TW")),
    TURKISH("tr-tr", new Locale("tr", "TR")),
    ARABIC("ar-eg", new Locale("ar", "EG")),
    FRENCH("fr-fr", new Locale("fr", "FR")),
    ITALIAN("it-it", new Locale("it", "IT")),
    GERMAN("de-de", new Locale("de", "DE")),
    SPANISH("es-es", new Locale("es", "ES")),
    PORTUGUESE("pt-pt", new Locale("pt", "PT")),
    INDONESIAN("id-id", new Locale("id", "ID")),
    RUSSIAN("ru-ru", new Locale("ru", "RU")),
    DUTCH("nl-nl", new Locale("nl", "NL")),
    VIETNAMESE("vi-vn", new Locale("vi", "VN"));

    private String value;
    private Locale locale;

    Language(String value, Locale locale){
      this.value = value;
      this.locale = locale;
    }

    public static Language getLanguage(String language) {
      if (KOREAN.isSameValue(language))
        return KOREAN;
      else if (JAPANESE.isSameValue(language))
        return JAPANESE;
      else if (ENGLISH.isSameValue(language))
        return ENGLISH;
      else if (THAI.isSameValue(language))
        return THAI;
      else if (SIMPLIFIED_CHINESE.isSameValue(language))
        return SIMPLIFIED_CHINESE;
      else if (TRADITIONAL_CHINESE.isSameValue(language))
        return TRADITIONAL_CHINESE;
      else if (TURKISH.isSameValue(language))
        return TURKISH;
      else if (ARABIC.isSameValue(language))
        return ARABIC;
      else if (FRENCH.isSameValue(language))
        return FRENCH;
      else if (ITALIAN.isSameValue(language))
        return ITALIAN;
      else if (GERMAN.isSameValue(language))
        return GERMAN;
      else if (SPANISH.isSameValue(language))
        return SPANISH;
      else if (PORTUGUESE.isSameValue(language))
        return PORTUGUESE;
      else if (INDONESIAN.isSameValue(language))
        return INDONESIAN;
      else if (RUSSIAN.isSameValue(language))
        return RUSSIAN;
      else if (DUTCH.isSameValue(language))
        return DUTCH;
      else if (VIETNAMESE.isSameValue(language))
        return VIETNAMESE;
      else
        return NONE;
    }

    private boolean isSameValue(String language) {
      if (value.equals(language))
        return true;
      else
        return false;
    }

    public Locale getLocale() {
      return locale;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Gets the use of advertising identifier.
   *
   * @return if {@code true} returns use, or {@code false} returns not use.
   */
  public static boolean getUseAdvertisingId () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getUseAdvertisingId();
  }

  /**
   * Sets the use of advertising identifier.
   *
   * @param use whether to use the advertising identifier
   */
  public static void setUseAdvertisingId (boolean use) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setUseAdvertisingId(use);
  }

  /**
   * Gets the game code.
   *
   * @return representing the game code
   */
  public static String getGameCode () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getGameCode();
  }

  /**
   * Sets the game code.
   *
   * @param gameID the game code to be set
   */
  public static void setGameCode (String gameID) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setGameCode(gameID);
  }

  /**
   * Gets the market code.
   *
   * @return The market code currently set.
   */
  public static String getMarket () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getMarket();
  }

  /**
   * Sets the market code.
   *
   * @param market to be set
   */
  public static void setMarket (String market) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setMarket(market);
  }

  /**
   * Gets the zone.
   *
   * @return The zone currently set.
   */
  public static String getZone () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getZone();
  }

  /**
   * Sets the zone.
   *
   * @param zone to be set
   */
  public static void setZone (String zone) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setZone(zone);
  }

  /**
   * Gets the localized level.
   * @return The localized_level currently set.
   */
  public static String getLocalizedLevel() {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getLocalizedLevel();
  }

  /**
   * Sets the localized level.
   * @param localized to be set
   */
  public static void setLocalizedLevel(String localized) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setLocalizedLevel(localized);
  }


  /**
   * Gets the language code.
   * @return The language currently set.
   */
  public static Language getLanguage() {
    return Language.getLanguage(com.zalvovan.core.ConfigurationImpl.getInstance().getLanguage());
  }

  /**
   * Sets the language code.
   *
   * @param language to be set
   */
  public static void setLanguage(Language language) {
    if (language == null) {
      language = Language.NONE;
    }

    com.zalvovan.core.ConfigurationImpl.getInstance().setLanguage(language.getValue());
  }

  /**
   * Gets the custom language code.
   * @return The custom language currently set.
   */
  public static String getCustomLanguage() {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getLanguage();
  }

  /**
   * Sets a custom language code.
   *
   * @param language The custom language to be set
   */
  public static void setCustomLanguage(String language) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setLanguage(language);
  }

  /**
   * Gets the time out for HTTP request.
   *
   * @return the time out for HTTP request
   */
  public static int getHttpTimeOutSec () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getHttpTimeOutSec();
  }

  /**
   * Sets the time out for HTTP request.
   *
   * @param timeOut time out for HTTP request
   */
  public static void setHttpTimeOutSec (int timeOut) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setHttpTimeOutSec(timeOut);
  }

  /**
   * Gets the flag indicating whether to log output or not.
   * @return {@code true} if log output is enabled, otherwise {@code false}.
   */
  public static boolean getUseLog () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getUseLog();
  }

  /**
   * Sets the flag indicating whether to log output or not.
   * @param useLog the setting flag
   */
  public static void setUseLog (boolean useLog) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setUseLog(useLog);
  }

  /**
   * Gets the gmc2 Url.
   * @return a url of gmc2
   */
  @Deprecated
  public static String getGMC2Url () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getGmc2Url();
  }

  /**
   * Sets the GMC2 URL.
   * @param url a url of gmc2
   */
  @Deprecated
  public static void setGMC2Url (String url) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setGmc2Url(url);
  }

  /**
   * Gets the version code.
   *
   * @return the version code
   */
  public static String getSDKVersion () {
    return "4.9.2.1";
  }

  /**
   * Gets the major version code.
   *
   * @return the major version code
   */
  public static String getMajorVersion () {
    String versionName = "4.9.2.1";
    String[] versions = versionName.split("\\.");
    return versions[0] + "." + versions[1];
  }

  /**
   * Gets the SDK Type
   * @return the SDK Type
   */
  public static SDKType getSDKType () {
    return com.zalvovan.core.ConfigurationImpl.getInstance().getSDKType();
  }

  /**
   * Sets the SDK Type
   * @param type the SDK Type
   */
  public static void setSDKType (SDKType type) {
    com.zalvovan.core.ConfigurationImpl.getInstance().setSDKType(type);
  }
}
