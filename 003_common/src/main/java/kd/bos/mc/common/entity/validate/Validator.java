/*
 * Describes one validator: its code, the ValidateCategory it belongs to, the product it supports,
 * and the list of ValidateType checks it runs under that category.
 */
package kd.bos.mc.common.entity.validate;

import java.io.Serializable;
import java.util.List;

/**
 * <pre>
 *   校验器
 * </pre>
 */
public class Validator implements Serializable {

    private static final long serialVersionUID = -7646291433921112677L;

    /**
     * 校验器编码
     */
    private String number;

    /**
     * 校验分类
     */
    private ValidateCategory category;

    /**
     * 支持检测的产品
     */
    private String productNumber;

    /**
     * 校验分类下对应检测
     */
    private List<ValidateType> validateTypes;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ValidateCategory getCategory() {
        return category;
    }

    public void setCategory(ValidateCategory category) {
        this.category = category;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    /**
     * Returns the stored list itself, so adding or removing through it changes this validator; it
     * is null until setValidateTypes is called, because no constructor fills any field.
     */
    public List<ValidateType> getValidateTypes() {
        return validateTypes;
    }

    public void setValidateTypes(List<ValidateType> validateTypes) {
        this.validateTypes = validateTypes;
    }
}
