package hk.ralteto.schoolinkdev.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.helpers.APIHelper;

/**
 * App-wide look and behaviour settings: a single row, replaced from the "settings" object of the
 * top-level customer each time CustomerInfo.saveCustomerInfo stores one.
 */
@Table(name = "AppSettings")
public class AppSetting extends Model {
    /**
     * Null when the customer sets no colour, so the default tint stays.
     */
    @Column(name = "titleBarTextColor")
    public String titleBarTextColor;

    @Column(name = "showWatermarkInApp")
    public boolean showWatermarkInApp;

    /**
     * Comma-separated screen names that show the watermark.
     */
    @Column(name = "watermarkLocation")
    public String watermarkLocation;

    /**
     * 1 draws each app menu cell with a background colour and icon padding.
     */
    @Column(name = "appMenuType")
    public int appMenuType;

    @Column(name = "appMenuTextColor")
    public String appMenuTextColor;

    @Column(name = "appMenuItemBackgroundColor")
    public String appMenuItemBackgroundColor;

    @Column(name = "appMenuShowText")
    public boolean appMenuShowText;

    /**
     * In dp.
     */
    @Column(name = "appMenuImagePadding")
    public int appMenuImagePadding;

    @Column(name = "informationImageFile")
    public String informationImageFile;

    /**
     * "Email", "Mobile Number" or "Both".
     */
    @Column(name = "forgetPasswordDeliveryChannel")
    public String forgetPasswordDeliveryChannel;

    /**
     * Null until a customer has been saved.
     */
    public static AppSetting defaultSetting() {
        // The single stored row, or null.
        return new Select().from(AppSetting.class).executeSingle();
    }

    /**
     * Replaces the stored row. Every key is optional: strings default to "" and flags (ints, 1
     * meaning true) to false.
     */
    public static void updateObject(JsonObject obj) {
        AppSetting setting = new AppSetting();
        String titleBarTextColor = APIHelper.jsonString(obj.get("titleBarTextColor"));
        // An empty value, including a missing key, becomes null so the default tint stays.
        setting.titleBarTextColor = titleBarTextColor.isEmpty() ? null : titleBarTextColor;
        // Only exactly 1 is true. A 2 or a missing key gives false.
        setting.showWatermarkInApp = APIHelper.jsonInt(obj.get("showWatermarkInApp")) == 1;
        setting.watermarkLocation = APIHelper.jsonString(obj.get("watermarkLocation"));
        setting.appMenuType = APIHelper.jsonInt(obj.get("appMenuType"));
        setting.appMenuTextColor = APIHelper.jsonString(obj.get("appMenuTextColor"));
        setting.appMenuItemBackgroundColor = APIHelper.jsonString(obj.get("appMenuItemBackgroundColor"));
        setting.appMenuShowText = APIHelper.jsonInt(obj.get("appMenuShowText")) == 1;
        setting.appMenuImagePadding = APIHelper.jsonInt(obj.get("appMenuImagePadding"));
        setting.informationImageFile = APIHelper.jsonString(obj.get("informationImageFile"));
        setting.forgetPasswordDeliveryChannel = APIHelper.jsonString(obj.get("forgetPasswordDeliveryChannel"));
        // The delete runs only after every key is read, so a failure while reading leaves the old
        // row. Deleting before the save keeps the table at one row, which defaultSetting relies
        // on.
        new Delete().from(AppSetting.class).execute();
        setting.save();
    }
}
