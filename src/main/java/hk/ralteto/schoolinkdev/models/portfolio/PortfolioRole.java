/*
 * Serializable role with an ID and English and Chinese names; getName prefers the non-empty
 * Chinese name when the app language is Chinese, otherwise English, and toString returns it.
 */
package hk.ralteto.schoolinkdev.models.portfolio;

import hk.ralteto.schoolinkdev.helpers.LanguageHelper;

import java.io.Serializable;

public class PortfolioRole implements Serializable {
    public int roleID;
    public String roleNameEng;
    public String roleNameChi;

    public String getName() {
        if (LanguageHelper.isChineseLanguage() && LanguageHelper.isNonEmpty(this.roleNameChi)) {
            return this.roleNameChi;
        }
        return this.roleNameEng;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
