package kd.bos.mc.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc 接口参数注解
 */
@Documented
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface McApiParam {

    /**
     * 非空判断（默认非空）
     */
    boolean notNull() default true;

    /**
     * 参数名称：参数实体非空时有效，若不设置则与成员变量名一致
     */
    String name() default "";

    /**
     * 参数长度：小于等于此值
     */
    int length() default 0;

    /**
     * 参数不规则：正则表达式值
     */
    String regex() default "";

    /**
     * 参数不规则：异常提示
     */
    String regexMsg() default "参数值不符合校验规则";

}
