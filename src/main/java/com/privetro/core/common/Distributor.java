/*
 * Turns one column configuration into a generated value. value switches on the column's dataType
 * string and calls the matching static method on the Time, Number, Enum, Extra or Cache factory.
 * It then passes the result through afterRender, which currently only applies the optional
 * encryption. A dataType with no case keeps the string "0", and that string is then subject to
 * encryption like any other string value.
 */
package com.privetro.core.common;

import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.factory.CacheFactory;
import com.privetro.core.factory.EnumFactory;
import com.privetro.core.factory.ExtraFactory;
import com.privetro.core.factory.NumberFactory;
import com.privetro.core.factory.TimeFactory;
import com.privetro.utils.EncryptUtils;
import com.privetro.utils.PropUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 变量取值分发
 * <p>Maps a column's dataType to the factory that produces its value.
 */
public abstract class Distributor {

    private static final Logger LOGGER = LoggerFactory.getLogger(Distributor.class);

    /**
     * Read once when the class loads and shared by every call. A change to the property is not
     * picked up until the class is loaded again.
     */
    private static final String encryptKey = PropUtils.read("system.security.key");

    /**
     * Values of this dataType are never encrypted, whatever their encrypt flag says.
     */
    private static final String CACHE_DATA = "cacheData";

    /**
     * dataType must be non-null, because a switch on a null String throws NullPointerException.
     * Case matching is exact.
     */
    public static Object value(ColumnConfig columnConfig) {
        // Stays in place for any dataType without a case.
        Object r = "0";
        String dataType = columnConfig.getDataType();
        switch (dataType) {
            case "creTime":
                r = TimeFactory.createTime(columnConfig);
                break;
            case "updTime":
                r = TimeFactory.updateTime(columnConfig);
                break;
            case "regTime":
                r = TimeFactory.registTime(columnConfig);
                break;
            case "expTime":
                r = TimeFactory.expireTime(columnConfig);
                break;
            case "rngTime":
                r = TimeFactory.rndTime(columnConfig);
                break;
            case "laterThan":
                r = TimeFactory.laterTime(columnConfig);
                break;
            case "birthday":
                r = TimeFactory.birthTime(columnConfig);
                break;
            case "accNo":
                r = NumberFactory.accNo(columnConfig);
                break;
            case "orderNo":
                r = NumberFactory.orderNo(columnConfig);
                break;
            case "cardNo":
                r = NumberFactory.cardNo(columnConfig);
                break;
            case "idNo":
                r = NumberFactory.idNo(columnConfig);
                break;
            case "phone":
                r = NumberFactory.phone(columnConfig);
                break;
            case "userId":
                r = NumberFactory.userId(columnConfig);
                break;
            case "enum":
                r = EnumFactory.enumValue(columnConfig);
                break;
            case "seqNo":
                r = ExtraFactory.primaryKey(columnConfig);
                break;
            case "sum":
                r = ExtraFactory.rndAmt(columnConfig);
                break;
            case "name":
                r = ExtraFactory.rndName(columnConfig);
                break;
            case "allNum":
                r = ExtraFactory.rndNum(columnConfig);
                break;
            case "allStr":
                r = ExtraFactory.rndStr(columnConfig);
                break;
            case "email":
                r = ExtraFactory.email(columnConfig);
                break;
            case "uuid":
                r = ExtraFactory.uuid(columnConfig);
                break;
            case "prov":
                r = ExtraFactory.prov(columnConfig);
                break;
            case "city":
                r = ExtraFactory.city(columnConfig);
                break;
            case "area":
                r = ExtraFactory.area(columnConfig);
                break;
            case "ip":
                r = ExtraFactory.ip(columnConfig);
                break;
            case "mac":
                r = ExtraFactory.mac(columnConfig);
                break;
            case "paste":
                r = ExtraFactory.pasteValue(columnConfig);
                break;
            case "cacheData":
                r = CacheFactory.cacheData(columnConfig);
                break;
            default:
                break;
        }
        return afterRender(columnConfig, r);
    }

    /**
     * 后置处理
     */
    private static Object afterRender(ColumnConfig columnConfig, Object rawObj) {
        return encrypt(columnConfig, rawObj);
    }

    /**
     * 根据需要进行加密处理
     */
    private static Object encrypt(ColumnConfig columnConfig, Object rawObj) {
        Object r = rawObj;
        String dataType = columnConfig.getDataType();
        int encrypt = columnConfig.getEncrypt();
        // All three conditions must hold: the type is not cacheData, the flag is exactly 1, and
        // the value is a String. Values of any other type pass through unchanged.
        if (!CACHE_DATA.equals(dataType) && encrypt == 1 && rawObj instanceof String) {
            // A blank key does not stop generation: an error is logged on each such call and the
            // raw value is returned unencrypted.
            if (StringUtils.isNotBlank(encryptKey)) {
                r = EncryptUtils.encrypt(rawObj.toString(), encryptKey);
            }
            else {
                LOGGER.error("缺少秘钥，查验配置：system.security.key");
            }
        }
        return r;
    }

}
