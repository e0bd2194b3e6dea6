package kd.bos.mc.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc 接口权限检查
 */
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface McApiAuth {


    /**
     * 全部允许访问
     */
    int TYPE_ALL = 1;

    /**
     * 管理员权限访问
     */
    int TYPE_ADMIN = 2;

    /**
     * 游客访问
     */
    int TYPE_GUEST = 3;

    /**
     * 普通用户访问
     */
    int TYPE_USER = 4;

    /**
     * 白名单访问
     */
    int TYPE_WHITE_LIST = 5;


    /**
     * 权限类型，默认全部允许访问
     */
    int type() default TYPE_ALL;

    /**
     * 指定用户访问
     */
    long userId() default 0;

    /**
     * 允许访问机器码，多个机器码之间用英文逗号隔开
     */
    String ips() default "";

}
