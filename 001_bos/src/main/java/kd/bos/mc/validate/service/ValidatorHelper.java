/*
 * Turns the validators registered in ValidatorFactory into Validator descriptors for callers, and
 * maps detail-row state codes to display colors. Single lookups go to the factory, so an unknown
 * category throws there.
 */
package kd.bos.mc.validate.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mc.common.entity.validate.ValidateType;
import kd.bos.mc.common.entity.validate.Validator;
import kd.bos.mc.validate.validator.IValidator;

/**
 * 校验器查询辅助类
 */
public class ValidatorHelper {

    /**
     * 获取所有校验器
     */
    public static List<Validator> getValidators() {
        // Validators with no validate types are left out; the rest keep the factory's load order
        // and use the registry key as their number.
        List<Validator> validators = new ArrayList<>();
        int i = 1;
        for (Map.Entry<String, IValidator> entry : ValidatorFactory.getValidators().entrySet()) {
            IValidator iValidator = entry.getValue();
            List<ValidateType> validateTypes = iValidator.validateTypes();
            if (validateTypes == null || validateTypes.isEmpty()) {
                continue;
            }

            Validator validator = new Validator();
            validator.setNumber(entry.getKey());
            validator.setCategory(iValidator.category());
            validator.setProductNumber(iValidator.productNumber());
            validator.setValidateTypes(validateTypes);
            validators.add(validator);
            i++;
        }
        return validators;
    }

    /**
     * 获取对应的校验器
     *
     * @param category 校验分类
     * @return 校验器
     */
    public static IValidator getValidator(String category) {
        return ValidatorFactory.getValidator(category);
    }

    public static String getColorByState(String state) {
        // Codes A, C, D and E each get their own color; any other code, including B and F, falls
        // to the default, and a null state throws NullPointerException.
        switch (state) {
        case "A":
            return "#1BA854";
        case "C":
            return "#CCCCCC";
        case "D":
            return "#5E80EB";
        case "E":
            return "#FF991C";
        default:
            return "#FB2323";
        }
    }
}
