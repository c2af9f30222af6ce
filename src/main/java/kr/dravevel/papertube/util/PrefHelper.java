/*
 * Wraps one SharedPreferences file in a single shared object that stores app settings. These
 * include permission-denial flags, recording bit rate and frame rate, save path, onboarding survey
 * answers, PDF and export options, display size and firmware check data. Each named setter or
 * getter pairs a fixed private key with one of the generic typed helpers at the bottom of the
 * class, and those helpers call SharedPreferences directly. Callers get the object through
 * getInstance, and all reads and writes go through the one mPref handle that the constructor
 * opens. Every write commits synchronously before it returns.
 */
package kr.dravevel.papertube.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class PrefHelper {
    /**
     * Name of the preferences file; every key below lives in this one file, so two keys with the
     * same string would read and write the same entry.
     */
    final static String PREF_ROOT = "kr.dravevel.papertub.pref";
    /**
     * Opened once in the constructor and used by every getter and setter; never reassigned after
     * that.
     */
    private SharedPreferences mPref;

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static PrefHelper sInstance;

    /**
     * The key strings are private, so outside code reaches these entries only through the named
     * accessors or by repeating the literal strings with the public generic helpers.
     */
    private final String KEY_PERMISSION_DENIED_LOCATION = "location_permission_denied";
    private final String KEY_PERMISSION_DENIED_EXTERNAL = "external_permission_denied";
    private final String KEY_PERMISSION_DENIED_CAMERA = "camera_permission_denied";
    private final String KEY_PERMISSION_DENIED_AUDIO = "audio_permission_denied";
    private final String KEY_PERMISSION_TEMP_LOCATION = "location_permission_temp";
    private final String KEY_PERMISSION_TEMP_EXTERNAL = "external_permission_temp";
    private final String KEY_PERMISSION_TEMP_CAMERA = "camera_permission_temp";
    private final String KEY_PERMISSION_TEMP_AUDIO = "audio_permission_temp";

    private final String KEY_CONNECTED_DEVICE = "connected_device";
    private final String KEY_VIDEO_SIZE = "video_size";
    private final String KEY_BIT_RATE = "bit_rate";
    private final String KEY_FRAME_RATE = "frame_rate";
    private final String KEY_SAVE_PATH = "save_path";

    private final String KEY_ON_BOARDING_CHECK = "on_boarding_check";
    private final String KEY_ON_BOARDING_HOBBIES = "on_boarding_hobbies";
    private final String KEY_ON_BOARDING_EDUCATION = "on_boarding_education";
    private final String KEY_ON_BOARDING_LIFESTYLE = "on_boarding_lifestyle";
    private final String KEY_ON_BOARDING_SCIENCE = "on_boarding_science";
    private final String KEY_ON_BOARDING_BUSINESS = "on_boarding_business";
    private final String KEY_ON_BOARDING_OTHER = "on_boarding_other";
    private final String KEY_ON_BOARDING_SKIP = "on_boarding_skip";

    private final String KEY_IS_MOLESKINE = "is_moleskine";
    private final String KEY_PDF_OPTION = "pdf_option";

    private final String PREF_ACCOUNT_NAME = "accountName";
    private final String KEY_AGREEMENT = "is_agreement";

    private final String KEY_BACK_DARK = "is_back_dark";
    private final String KEY_DISPLAY_WIDTH = "display_width";
    private final String KEY_DISPLAY_HEIGHT = "display_height";

    private final String KEY_AIRPLANE_MODE_NOMORE = "airplane_mode_nomore";
    private final String KEY_FW_CHECK_TIME = "firmware_check_time";
    private final String KEY_SERVER_FW_JSON = "server_firmware_json";

    private final String KEY_EXPORT_TYPE = "export_type";
    private final String KEY_PAUSE_ON = "is_pause_on";

    private PrefHelper(Context context) {
        // MODE_MULTI_PROCESS asks the platform to check the file again for changes made by other
        // processes when it is reopened.
        mPref = context.getSharedPreferences(PREF_ROOT, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Lazily builds the single instance. The first caller's Context decides which handle is
     * opened, and later calls return that same object whatever Context they pass.
     */
    public static PrefHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new PrefHelper(context);
        }
        return sInstance;
    }

    //permission key start
    public void setDeniedPermissionLocation(boolean flag){
        // Denied flags default to false when never written, so on a fresh install every permission
        // reads as not yet denied.
        setBoolean(KEY_PERMISSION_DENIED_LOCATION, flag);
    }
    public boolean getDeniedPermissionLocation(){
        return getBoolean(KEY_PERMISSION_DENIED_LOCATION, false);
    }

    public void setDeniedPermissionExternal(boolean flag){
        setBoolean(KEY_PERMISSION_DENIED_EXTERNAL, flag);
    }
    public boolean getDeniedPermissionExternal(){
        return getBoolean(KEY_PERMISSION_DENIED_EXTERNAL, false);
    }

    public void setDeniedPermissionCamera(boolean flag){
        setBoolean(KEY_PERMISSION_DENIED_CAMERA, flag);
    }
    public boolean getDeniedPermissionCamera(){
        return getBoolean(KEY_PERMISSION_DENIED_CAMERA, false);
    }

    public void setDeniedPermissionAudio(boolean flag){
        setBoolean(KEY_PERMISSION_DENIED_AUDIO, flag);
    }
    public boolean getDeniedPermissionAudio(){
        return getBoolean(KEY_PERMISSION_DENIED_AUDIO, false);
    }

    /**
     * The temp flags use keys separate from the denied flags above and also default to false; the
     * two groups are independent, so setting one never changes the other.
     */
    public void setPermissionLocationTemp(boolean flag){
        setBoolean(KEY_PERMISSION_TEMP_LOCATION, flag);
    }
    public boolean getPermissionLocationTemp(){
        return getBoolean(KEY_PERMISSION_TEMP_LOCATION, false);
    }

    public void setPermissionExternalTemp(boolean flag){
        setBoolean(KEY_PERMISSION_TEMP_EXTERNAL, flag);
    }
    public boolean getPermissionExternalTemp(){
        return getBoolean(KEY_PERMISSION_TEMP_EXTERNAL, false);
    }

    public void setPermissionCameraTemp(boolean flag){
        setBoolean(KEY_PERMISSION_TEMP_CAMERA, flag);
    }
    public boolean getPermissionCameraTemp(){
        return getBoolean(KEY_PERMISSION_TEMP_CAMERA, false);
    }

    public void setPermissionAudioTemp(boolean flag){
        setBoolean(KEY_PERMISSION_TEMP_AUDIO, flag);
    }
    public boolean getPermissionAudioTemp(){
        return getBoolean(KEY_PERMISSION_TEMP_AUDIO, false);
    }


    //permission key end


    public void setPassword(String key,String value) {
        // Stores under the caller's own key in the same file as the fixed keys, so the key must
        // not equal any constant above or it would overwrite that setting, possibly with a value
        // of a different type.
        setString(key, value);
    }

    public String getPassword(String key) {
        // Returns an empty string rather than null when nothing is stored under the key.
        return getString(key, "");
    }

    public void setConnectedDevice(String value){
        setString(KEY_CONNECTED_DEVICE, value);
    }

    public String getConnectedDevice(){
        // Returns null when no device has been stored, because the one-argument getString defaults
        // to null.
        return getString(KEY_CONNECTED_DEVICE);
    }

    public void setBitRate(int value){
        setInt(KEY_BIT_RATE, value);
    }

    public int getBitRate(){
        // Falls back to Constants.DEFAULT_BIT_RATE only when the key is absent; any stored value,
        // even 0, is returned as it is. Frame rate and save path below follow the same rule with
        // their own constants.
        return getInt(KEY_BIT_RATE, Constants.DEFAULT_BIT_RATE);
    }

    public void setFrameRate(int value){
        setInt(KEY_FRAME_RATE, value);
    }

    public int getFrameRate(){
        return getInt(KEY_FRAME_RATE, Constants.DEFAULT_FRAME_RATE);
    }

    public void setSavePath(String value){
        setString(KEY_SAVE_PATH, value);
    }

    public String getSavePath(){
        return getString(KEY_SAVE_PATH, Constants.DEFAULT_PATH);
    }

    public void setOnBoardingChk(boolean flag){
        setBoolean(KEY_ON_BOARDING_CHECK, flag);
    }

    public boolean isOnBoardingChk(){
        return getBoolean(KEY_ON_BOARDING_CHECK, false);
    }

    public void setOnBoardingSurveyHobbies(boolean flag){
        setBoolean(KEY_ON_BOARDING_HOBBIES, flag);
    }

    public boolean getOnBoardingSurveyHobbies(){
        return getBoolean(KEY_ON_BOARDING_HOBBIES, false);
    }

    public void setOnBoardingSurveyEducation(boolean flag){
        setBoolean(KEY_ON_BOARDING_EDUCATION, flag);
    }

    public boolean getOnBoardingSurveyEducation(){
        return getBoolean(KEY_ON_BOARDING_EDUCATION, false);
    }

    public void setOnBoardingSurveyLifestyle(boolean flag){
        setBoolean(KEY_ON_BOARDING_LIFESTYLE, flag);
    }

    public boolean getOnBoardingSurveyLifestyle(){
        return getBoolean(KEY_ON_BOARDING_LIFESTYLE, false);
    }

    public void setOnBoardingSurveyScience(boolean flag){
        setBoolean(KEY_ON_BOARDING_SCIENCE, flag);
    }

    public boolean getOnBoardingSurveyScience(){
        return getBoolean(KEY_ON_BOARDING_SCIENCE, false);
    }

    public void setOnBoardingSurveyBusiness(boolean flag){
        setBoolean(KEY_ON_BOARDING_BUSINESS, flag);
    }

    public boolean getOnBoardingSurveyBusiness(){
        return getBoolean(KEY_ON_BOARDING_BUSINESS, false);
    }

    public void setOnBoardingSurveyOthers(String key){
        setString(KEY_ON_BOARDING_OTHER, key);
    }

    public String getOnBoardingSurveyOthers(){
        // Unlike the other survey answers, which are booleans, this one is free text and reads as
        // null when unset.
        return getString(KEY_ON_BOARDING_OTHER);
    }

    public void setOnBoardingSkip(boolean skip){
        setBoolean(KEY_ON_BOARDING_SKIP, skip);
    }

    public boolean isOnBoardingSkip(){
        return getBoolean(KEY_ON_BOARDING_SKIP, false);
    }

    public void setMoleskine(boolean flag){
        setBoolean(KEY_IS_MOLESKINE, flag);
    }

    public boolean isMoleskine(){
        return getBoolean(KEY_IS_MOLESKINE, false);
    }

    public void setPDFOption(int option){
        setInt(KEY_PDF_OPTION, option);
    }

    public int getPDFOption(){
        return getInt(KEY_PDF_OPTION, Constants.PDF_OPTION_STANDARD);
    }

    public void setAccountName(String name){
        setString(PREF_ACCOUNT_NAME, name);
    }

    public String getAccountName(){
        // Null, not empty, when no account name has been saved, so callers need a null check.
        return getString(PREF_ACCOUNT_NAME, null);
    }

    public void setAgreement(boolean flag){
        setBoolean(KEY_AGREEMENT, flag);
    }

    public boolean isAgreement(){
        return getBoolean(KEY_AGREEMENT, false);
    }

    public void setBackgroundDark(boolean flag){
        setBoolean(KEY_BACK_DARK, flag);
    }

    public boolean isBackgroundDark(){
        // The only boolean getter in this class whose default is true, so an unset value reads as
        // dark background on.
        return getBoolean(KEY_BACK_DARK, true);
    }

    public void setDisplayWidth(int value){
        setInt(KEY_DISPLAY_WIDTH, value);
    }

    public int getDisplayWidth(){
        // 0 means no width has been stored yet; the height getter below uses the same default.
        return getInt(KEY_DISPLAY_WIDTH, 0);
    }

    public void setDisplayHeight(int value){
        setInt(KEY_DISPLAY_HEIGHT, value);
    }

    public int getDisplayHeight(){
        return getInt(KEY_DISPLAY_HEIGHT, 0);
    }

    public void setFWCheckTime(long value){
        setLong(KEY_FW_CHECK_TIME, value);
    }

    public long getFWCheckTime(){
        // Returns 0 when no check time has been recorded, whereas the one-argument getLong would
        // return -1 for the same missing key.
        return getLong(KEY_FW_CHECK_TIME, 0);
    }

    public void setFWJson(String data){
        setString(KEY_SERVER_FW_JSON, data);
    }

    public String getFWJson(){
        // Empty string when no firmware JSON has been cached, so a parser receives empty text
        // rather than null.
        return getString(KEY_SERVER_FW_JSON, "");
    }


    public boolean isAirPlaneModeNoMore(){
        // Uses the one-argument getBoolean, which defaults to false.
        return getBoolean(KEY_AIRPLANE_MODE_NOMORE);
    }

    public void setAirPlaneModeNoMore(boolean flag){
        setBoolean(KEY_AIRPLANE_MODE_NOMORE, flag);
    }

    public void setExportFileType(int type){
        setInt(KEY_EXPORT_TYPE, type);
    }

    public int getExportFileType(){
        // Defaults to 0 here, whereas the generic getInt(key) would return -1 for the same missing
        // key.
        return getInt(KEY_EXPORT_TYPE, 0);
    }

    public void setPauseOn(boolean flag){
        setBoolean(KEY_PAUSE_ON, flag);
    }

    public boolean isPauseOn(){
        return getBoolean(KEY_PAUSE_ON, false);
    }

    public void setBoolean(String key, boolean value) {
        // Each setter opens a fresh editor and commits one key. commit writes to storage
        // synchronously, so a call on the main thread waits for that write, and setting several
        // values costs one write each. The boolean that commit returns is not passed back to the
        // caller.
        SharedPreferences.Editor editor = mPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void setFloat(String key, float value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = mPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setStringSet(String key, Set<String> values) {
        SharedPreferences.Editor editor = mPref.edit();
        // Replaces any set already stored under the key as a whole rather than merging into it.
        editor.putStringSet(key, values);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean dftValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default; the same holds for every typed getter below.
        return mPref.getBoolean(key, dftValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public int getInt(String key, int dftValue) {
        return mPref.getInt(key, dftValue);
    }

    public int getInt(String key) {
        // A missing key reads as -1, so a caller cannot tell it apart from a stored -1.
        return mPref.getInt(key, -1);
    }

    public long getLong(String key, long dftValue) {
        return mPref.getLong(key, dftValue);
    }

    public long getLong(String key) {
        return getLong(key, -1);
    }

    public float getFloat(String key, float dftValue) {
        return mPref.getFloat(key, dftValue);
    }

    public float getFloat(String key) {
        // Defaults to 0 here, while the one-argument int and long getters use -1.
        return getFloat(key, 0);
    }

    public String getString(String key, String dftValue) {
        return mPref.getString(key, dftValue);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public Set<String> getStringSet(String key, Set<String> dftValue) {
        // Returns the given default when the key is absent; the overload below passes null.
        return mPref.getStringSet(key, dftValue);
    }

    public Set<String> getStringSet(String key) {
        return getStringSet(key, null);
    }
}
