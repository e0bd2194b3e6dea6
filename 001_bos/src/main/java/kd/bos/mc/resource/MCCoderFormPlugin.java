/*
 * Encodes plaintext typed into the source field and puts the result in the password field. It uses
 * either the platform's default encrypter or an encrypter class looked up by name and called
 * through reflection. After an encode the password field is locked, and the reset operation
 * unlocks it again once the field is empty. Every property change clears the dirty flag, so edits
 * here never count as unsaved data.
 */
package kd.bos.mc.resource;

import java.lang.reflect.Method;
import java.util.EventObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class MCCoderFormPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final String TOOLBAR = "toolbarap";

    private static final String BUTTON_ENCODE = "encode";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_PW = "password";
    private static final String TYPE_DEFAULT = "defaultEncrypter";
    private static final String TYPE_DABC = "dabcEncrypter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl(TOOLBAR);
        toolbar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BUTTON_ENCODE.equals(key)) {
            String source = (String) this.getModel().getValue(FIELD_SOURCE);
            if (StringUtils.isEmpty(source)) {
                this.getView().showErrorNotification("请输入明文");
                return;
            }

            String type = (String) this.getModel().getValue(FIELD_TYPE);
            // An empty type falls back to the default encrypter.
            if (StringUtils.isEmpty(type)) type = TYPE_DEFAULT;
            // A type that matches neither constant leaves this empty result, which is still
            // written to the field and locks it.
            String res = StringUtils.getEmpty();
            if (TYPE_DEFAULT.equals(type)) {
                res = Encrypters.encode(source);
            }
            if (TYPE_DABC.equals(type)) {
                String className = "kd.bos.encrypt.impl.DAbcEncrypter";
                try {
                    // Any failure, whether the class or method is missing or the call throws, ends
                    // with the not-found message and leaves the password field unchanged.
                    Class<?> encrypterClass = Class.forName(className);
                    Method method = encrypterClass.getDeclaredMethod("encode0", String.class);
                    res = (String) method.invoke(encrypterClass.newInstance(), source);
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format("未找到对应解密类[%s]", className));
                    return;
                }
            }

            this.getModel().setValue(FIELD_PW, res);
            // Locking the field keeps the encoded value from being edited by hand until a reset.
            this.getView().setEnable(Boolean.FALSE, FIELD_PW);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The field is re-enabled only when reset has cleared the password; a field that still
        // holds a value stays locked.
        if ("reset".equals(operateKey)) {
            String password = (String) this.getModel().getValue(FIELD_PW);
            if (StringUtils.isEmpty(password)) {
                this.getView().setEnable(Boolean.TRUE, FIELD_PW);
            }
        }
    }
}
