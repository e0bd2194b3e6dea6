/*
 * Holds the product families used by version mutual-exclusion rules; each family's code is the
 * prefix of its product numbers.
 */
package kd.bos.mc.entity;

public class VersionMutexRuleEntity {

    /**
     * 互斥规则的产品体系，编码即产品编码前缀
     */
    public enum ModeTypeEnum {
        COSMIC("cosmic", "苍穹"),
        CONSTELLATION("constellation", "星瀚"),
        GALAXY("galaxy", "星空");

        private final String code;
        private final String name;

        ModeTypeEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the display name for a family code, or "" for a null or unknown code.
         */
        public static String getNameByCode(String code) {
            for (ModeTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type.name;
                }
            }
            return "";
        }
    }
}
